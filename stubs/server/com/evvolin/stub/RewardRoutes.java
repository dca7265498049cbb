// Part of the stand-in REST server (see StubServer): coupons, red bags, referrals, site messages and their settings, feedback.
package com.evvolin.stub;

import static com.evvolin.stub.StubServer.fail;
import static com.evvolin.stub.StubServer.obj;
import static com.evvolin.stub.StubServer.ok;
import static com.evvolin.stub.StubServer.page;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Coupons are the user's rows (Store.User.coupons): id, amount and limit_amount (numbers),
 * valid_time (starting yyyy-MM-dd), status 1 unused / 2 used / 3 overdue; an unused one past valid_time
 * counts as overdue. A user's referral code is the phone, as register's "referrer" takes it.
 */
public class RewardRoutes {
    /** The bag the platform gives each referred friend, and how many bags one user can give. */
    public BigDecimal bagAmount = new BigDecimal("20");
    public int maxBags = 10;
    /** Red bags given: rows with from and to (user ids), amount, time. */
    public final List<JSONObject> bags = new ArrayList<>();
    /** Feedback as received: rows with user_id, content, time. */
    public final List<JSONObject> suggestions = new ArrayList<>();
    /** Notification channels per user id: rows with push_type (1..6), message, sms, wechat, app (0/1). */
    private final Map<Integer, List<JSONObject>> settings = new HashMap<>();

    public RewardRoutes(StubServer s) {
        Store st = s.store;
        s.reward = this;
        s.route("GET", "rest/my/capital/coupons", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject c : r.user().coupons) {
                if (status(c) == r.i("coupon_type", 1)) {
                    rows.add(coupon(c, status(c) == 1 ? 1 : 0));
                }
            }
            return page(rows, r.page());
        });
        s.route("GET", "rest/my/capital/coupons/project", r -> {
            Store.User u = r.user();
            JSONObject invest = st.investment(r.i("invest_id", -1));
            if (invest == null || invest.optInt("user_id") != u.id) {
                return fail(Store.ERROR, "出借记录不存在");
            }
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject c : u.coupons) {
                if (status(c) == 1) {
                    rows.add(coupon(c, num(invest, "amount").compareTo(num(c, "limit_amount")) >= 0 ? 1 : 0));
                }
            }
            return page(rows, r.page());
        });
        s.route("GET", "rest/my/capital/coupons/share", r -> {
            Store.User u = r.user();
            for (JSONObject c : u.coupons) {
                if (status(c) == 1) {
                    return ok("", obj("coupon_status", 1, "coupon_share_recommendUrl", link(s, u),
                            "coupon_share_title", "送你一张" + Store.money(num(c, "amount")) + "元优惠券",
                            "coupon_share_content", name(u) + "邀请您注册出借，满" + Store.money(num(c, "limit_amount")) + "元即可使用",
                            "coupon_share_picUrl", s.baseUrl() + "img/share.png", "coupon_picUrl", s.baseUrl() + "img/coupon.png"));
                }
            }
            return ok("", obj("coupon_status", 0, "coupon_message", "您暂无可发放的优惠券"));
        });

        s.route("GET", "register", r -> "<html><body><h3>注册</h3><p>邀请人：" + mask(r.p("referrer")) + "</p></body></html>");
        s.route("GET", "rest/my/invest/redBag", r -> {
            Store.User u = r.user();
            int given = 0;
            for (JSONObject b : bags) {
                given += b.getInt("from") == u.id ? 1 : 0;
            }
            BigDecimal invested = BigDecimal.ZERO;
            for (JSONObject i : paid(st, u)) {
                invested = invested.add(num(i, "amount"));
            }
            return ok("", obj("bonus_amount", Store.money(bagAmount) + "元",
                    "max_send_amount", Store.money(bagAmount.multiply(new BigDecimal(Math.max(0, maxBags - given)))) + "元",
                    "send_status", invested.compareTo(new BigDecimal(1000)) >= 0 ? 0 : 1, "recommend_code", u.phone,
                    "share_title", name(u) + "送你" + Store.money(bagAmount) + "元红包", "recommend_url", link(s, u),
                    "sms_url", link(s, u) + "&from=sms", "share_content", "注册即领" + Store.money(bagAmount) + "元出借红包",
                    "share_pic", s.baseUrl() + "img/redbag.png"));
        });
        s.route("GET", "rest/my/invest/recievedRedBag", r -> {
            Store.User u = r.user();
            List<JSONObject> rows = new ArrayList<>();
            BigDecimal total = BigDecimal.ZERO;
            for (JSONObject b : bags) {
                if (b.getInt("to") == u.id) {
                    Store.User from = byId(st, b.getInt("from"));
                    rows.add(obj("send_amount", Store.money(num(b, "amount")), "send_name", from == null ? "" : name(from),
                            "send_time", b.getString("time")));
                    total = total.add(num(b, "amount"));
                }
            }
            return page(rows, r.page()).put("result_message", Store.money(total) + "元");
        });

        s.route("GET", "rest/my/info/recommend", r -> {
            Store.User u = r.user();
            BigDecimal total = BigDecimal.ZERO;
            for (JSONObject b : bonuses(st, u)) {
                total = total.add(new BigDecimal(b.getString("bonus_amount").replace(",", "")));
            }
            return ok("", obj("bonus_amount", Store.money(total), "user_name", name(u), "recommend_url", link(s, u),
                    "sms_url", link(s, u) + "&from=sms", "share_content", name(u) + "邀请您注册出借，好友出借双方都有奖励",
                    "share_title", "邀请好友赢奖金", "share_pic", s.baseUrl() + "img/share.png"));
        });
        s.route("GET", "rest/my/info/recommend/users", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Store.User f : referred(st, r.user())) {
                rows.add(obj("real_name", f.realName.isEmpty() ? "未实名" : f.realName, "phone", mask(f.phone),
                        "recommend_time", f.registerTime));
            }
            return page(rows, r.page());
        });
        s.route("GET", "rest/my/info/recommend/bonus", r -> page(bonuses(st, r.user()), r.page()));

        s.route("GET", "rest/my/message/items", r -> {
            Store.User u = r.user();
            List<JSONObject> rows = new ArrayList<>();
            synchronized (st) {
                for (int i = u.messages.size() - 1; i >= 0; i--) {
                    JSONObject m = u.messages.get(i);
                    rows.add(obj("message_id", m.optInt("message_id"), "message_time", m.optString("message_time"),
                            "message_desc", m.optString("message_desc"), "message_type", m.optString("message_type")));
                }
                // the rows shown on this page have been read
                for (int i = (r.page() - 1) * 12; i < Math.min(rows.size(), r.page() * 12); i++) {
                    u.messages.get(rows.size() - 1 - i).put("read", 1);
                }
            }
            return page(rows, r.page());
        });
        s.route("GET", "rest/my/message/settings", r -> page(settings(r.user()), 1));
        s.route("POST", "rest/my/message/settings", r -> {
            JSONObject row = null;
            for (JSONObject t : settings(r.user())) {
                row = t.getInt("push_type") == r.i("push_type", 0) ? t : row;
            }
            if (row == null) {
                return fail(Store.ERROR, "提醒类型不存在");
            }
            for (String channel : new String[]{"message", "sms", "wechat", "app"}) {
                if (r.i(channel, -1) != 0 && r.i(channel, -1) != 1) {
                    return fail(Store.ERROR, "提醒设置有误");
                }
            }
            for (String channel : new String[]{"message", "sms", "wechat", "app"}) {
                row.put(channel, r.i(channel, 0));
            }
            return ok("设置成功");
        });

        s.route("POST", "rest/my/suggestion", r -> {
            Store.User u = r.user();
            if (r.p("content").trim().isEmpty()) {
                return fail(Store.ERROR, "请输入反馈内容");
            }
            synchronized (suggestions) {
                suggestions.add(obj("user_id", u.id, "content", r.p("content"), "time", Store.now()));
            }
            return ok("感谢您的反馈，我们会尽快处理");
        });
    }

    private synchronized List<JSONObject> settings(Store.User u) throws Exception {
        List<JSONObject> rows = settings.get(u.id);
        if (rows == null) {
            rows = new ArrayList<>();
            for (int type = 1; type <= 6; type++) {
                rows.add(obj("push_type", type, "message", 1, "sms", 0, "wechat", 0, "app", 0));
            }
            settings.put(u.id, rows);
        }
        return rows;
    }

    static int status(JSONObject c) {
        int status = c.optInt("status", 1);
        return status == 1 && validTo(c).isBefore(LocalDate.now()) ? 3 : status;
    }

    private static LocalDate validTo(JSONObject c) {
        return LocalDate.parse(c.optString("valid_time").substring(0, 10));
    }

    private static JSONObject coupon(JSONObject c, int valid) throws Exception {
        int status = status(c);
        long days = ChronoUnit.DAYS.between(LocalDate.now(), validTo(c));
        return obj("id", c.getInt("id"), "amount", Store.money(num(c, "amount")) + "元",
                "limit_amount", "满" + Store.money(num(c, "limit_amount")) + "元可用", "valid_time", "有效期至" + validTo(c),
                "gap", status == 1 ? "剩余" + days + "天" : status == 2 ? "已使用" : "已过期", "is_valid", valid);
    }

    /** The referrer's bonus: 1.5‰ a year of each of a friend's first 10 paid investments, over the project's term. */
    private static List<JSONObject> bonuses(Store st, Store.User u) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (Store.User f : referred(st, u)) {
            List<JSONObject> paid = paid(st, f);
            for (JSONObject i : paid.subList(0, Math.min(10, paid.size()))) {
                JSONObject p = st.project(i.optInt("project_id"));
                String term = p == null ? "0" : p.getString("project_duration");
                BigDecimal years = new BigDecimal(term.replaceAll("\\D", "")).divide(new BigDecimal(term.contains("天") ? 365 : 12), 6, RoundingMode.HALF_UP);
                rows.add(obj("bonus_amount", Store.money(num(i, "amount").multiply(new BigDecimal("0.0015")).multiply(years)),
                        "memo", "好友" + name(f) + "出借" + (p == null ? "" : p.getString("project_name")), "recommend_time", i.optString("invest_time")));
            }
        }
        return rows;
    }

    /** The user's investments that were paid (status 1 to 4), in the order made. */
    private static List<JSONObject> paid(Store st, Store.User u) {
        List<JSONObject> rows = new ArrayList<>();
        synchronized (st) {
            for (JSONObject i : st.investments) {
                if (i.optInt("user_id") == u.id && i.optInt("status") >= 1 && i.optInt("status") <= 4) {
                    rows.add(i);
                }
            }
        }
        return rows;
    }

    private static List<Store.User> referred(Store st, Store.User u) {
        List<Store.User> friends = new ArrayList<>();
        synchronized (st) {
            for (Store.User f : st.users) {
                if (f.referrer.equals(u.phone)) {
                    friends.add(f);
                }
            }
        }
        return friends;
    }

    private static Store.User byId(Store st, int id) {
        synchronized (st) {
            for (Store.User u : st.users) {
                if (u.id == id) {
                    return u;
                }
            }
        }
        return null;
    }

    private static BigDecimal num(JSONObject row, String key) {
        return Req.amount(row.opt(key) == null ? "0" : row.opt(key).toString());
    }

    private static String link(StubServer s, Store.User u) {
        return s.baseUrl() + "register?referrer=" + u.phone;
    }

    static String mask(String phone) {
        return phone.length() < 11 ? phone : phone.substring(0, 3) + "****" + phone.substring(7);
    }

    private static String name(Store.User u) {
        return u.realName.isEmpty() ? mask(u.phone) : u.realName;
    }
}
