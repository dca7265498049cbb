// Part of the stand-in REST server (see StubServer): the project market, investing and paying for an investment.
package com.evvolin.stub;

import static com.evvolin.stub.StubServer.fail;
import static com.evvolin.stub.StubServer.obj;
import static com.evvolin.stub.StubServer.ok;
import static com.evvolin.stub.StubServer.page;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the investing flow on the in-memory Store. Confirm checks the project, the amount and the
 * risk-type limits in LIMITS, then records an order with status 0. Preview and pay price that
 * order with an optional coupon. Pay takes the sum from the user's balance through Store.move,
 * sets status 1, and marks the project full (status 3) once nothing remains. Project dates are not
 * stored: stop() places each project's end a few days after this object was created, and estimates
 * and repayment plans are derived from that date.
 */
public class InvestRoutes {
    static final int RISK_TEST = 16, OVER_SINGLE = 18, OVER_TOTAL = 19;
    static final BigDecimal MIN = new BigDecimal(100);
    /** Outstanding principal a user may lend, by the risk type of the questionnaire (others count as 保守型). */
    public static final Map<String, BigDecimal> LIMITS = new LinkedHashMap<>();

    static {
        String[] types = {"保守型", "稳健型", "平衡型", "成长型", "进取型"};
        int[] limits = {20000, 100000, 300000, 500000, 1000000};
        for (int i = 0; i < types.length; i++) {
            LIMITS.put(types[i], new BigDecimal(limits[i]));
        }
    }

    /**
     * Creation time with nanoseconds dropped; every generated project date counts from it, so
     * those dates shift whenever the server restarts.
     */
    private final LocalDateTime started = LocalDateTime.now().withNano(0);
    private final Store st;

    public InvestRoutes(StubServer s) {
        st = s.store;
        s.route("GET", "rest/projects", r -> {
            List<JSONObject> rows = new ArrayList<>();
            synchronized (st) {
                for (JSONObject p : st.projects) {
                    rows.add(Store.projectRow(p, s.baseUrl()));
                }
            }
            return page(rows, r.page());
        });
        s.route("GET", "rest/projects/{id}", r -> {
            JSONObject p = project(r);
            Store.User u = st.byToken(r.p("token"));
            JSONObject d = Store.projectRow(p, s.baseUrl());
            BigDecimal remain = remain(p);
            int status = p.getInt("project_status");
            String base = s.baseUrl(), name = p.getString("project_name");
            return ok("", d.put("share_pic", base + "img/share.png").put("share_title", name)
                    .put("share_content", name + "，年化利率" + p.getString("project_rate") + "%")
                    .put("recommend_url", base + "h5/projects/" + p.getInt("id")).put("sms_url", base + "h5/sms/" + p.getInt("id"))
                    .put("finance_report_show", p.optInt("finance_report_show", 1))
                    .put("project_button_text", "融资成功，" + Store.money(new BigDecimal(p.get("invested").toString())) + "元")
                    .put("risk_status", u == null ? 0 : u.riskStatus == 0 ? 1 : 2)
                    .put("risk_text", u == null ? "登录后查看您的风险类型" : u.riskStatus == 0 ? "您尚未进行风险测评" : "您的风险类型：" + type(u))
                    .put("risk_level", u == null || u.riskStatus == 0 ? "查看出借限额" : "出借限额" + Store.money(limit(u)) + "元")
                    .put("project_remain_amount", Store.money(remain) + "元")
                    .put(status == 1 || status == 12 ? "project_online_time" : "stop_invest_time", time(stop(p)))
                    .put("project_value_day", "满标放款次日").put("project_repay_way", "按月付息，到期还本")
                    .put("debt_exchange_period", "持有满30天可转让").put("yieldToMaturity", p.getString("project_rate") + "%")
                    .put("project_repay_day", "每月" + stop(p).getDayOfMonth() + "日").put("project_num", "XM" + p.getInt("id"))
                    .put("renewal_date", status == 14 ? stop(p).plusMonths(months(p)).toLocalDate().toString() : "")
                    .put("project_info", "<h3>项目介绍</h3><p>" + name + "，借款金额" + d.getString("project_amount")
                            + "，期限" + p.getString("project_duration") + "，" + p.getString("project_guarantee") + "。</p>"
                            + "<p><a href=\"evvolin://borrower_record?id=" + p.getInt("id") + "&project_type="
                            + p.getInt("project_type") + "\">该借款人全部融资记录</a></p>"));
        });
        s.route("GET", "rest/projects/{id}/financedReport", r -> {
            JSONObject p = project(r);
            List<JSONObject> paid = paid(p.getInt("id"));
            return StubServer.html("融资报告", "<p>项目名称：" + p.getString("project_name") + "</p><p>借款金额："
                    + Store.money(new BigDecimal(p.get("total").toString())) + "元</p><p>已融资金额："
                    + Store.money(new BigDecimal(p.get("invested").toString())) + "元</p><p>出借笔数：" + paid.size()
                    + "</p><p>资金用途：" + p.getString("project_name").replaceAll("^..", "") + "</p>");
        });
        s.route("GET", "rest/projects/{id}/rank", r -> {
            JSONObject p = project(r);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject i : paid(p.getInt("id"))) {
                String phone = user(i.getInt("user_id")).phone;
                rows.add(obj("invest_username", phone.substring(0, 3) + "****" + phone.substring(7),
                        "invest_project_rates", p.getString("project_rate") + "%", "invest_amount", Store.money(amount(i)) + "元",
                        "invest_time", i.getString("invest_time"), "memo", i.optInt("coupon_id") == 0 ? "余额出借" : "使用优惠券"));
            }
            return page(rows, r.page()).put("result_message", "出借记录（共" + rows.size() + "笔）");
        });
        s.route("GET", "rest/projects/{id}/ofcs", r -> {
            project(r);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject o : st.ofcs) {
                rows.add(new JSONObject(o.toString()).put("ofc_pic_url", s.baseUrl() + o.getString("ofc_pic_url")));
            }
            return page(rows, r.page());
        });
        s.route("GET", "rest/projects/{id}/otherProjects", r -> {
            JSONObject p = project(r);
            List<JSONObject> rows = new ArrayList<>();
            BigDecimal total = BigDecimal.ZERO;
            synchronized (st) {
                for (JSONObject o : st.projects) {
                    if (o.getInt("borrower_id") == p.getInt("borrower_id")) {
                        rows.add(Store.projectRow(o, s.baseUrl()));
                        total = total.add(new BigDecimal(o.get("total").toString()));
                    }
                }
            }
            return page(rows, r.page()).put("result_message", "累计融资" + rows.size() + "笔，共" + Store.money(total) + "元");
        });
        s.route("GET", "rest/projects/{id}/investCheck", r -> {
            Store.User u = r.user();
            check(project(r), u);
            return ok("");
        });
        s.route("GET", "rest/projects/{id}/estimate", r -> {
            JSONObject p = project(r);
            if (r.has("invest_amount")) {
                BigDecimal a = Req.amount(r.p("invest_amount"));
                if (a == null || a.signum() <= 0) {
                    throw new StubServer.Reply(Store.ERROR, "请输入出借金额");
                }
                return ok("", estimate(p, a));
            }
            BigDecimal remain = remain(p), first = MIN.min(remain);
            return ok("", estimate(p, first).put("max_ketou_amount", Store.money(remain)).put("invest_amount", first.toPlainString())
                    .put("remain_amount", Store.money(remain) + "元").put("min_invest_amount", Store.money(first) + "元")
                    .put("rate", p.getString("project_rate") + "%"));
        });
        s.route("POST", "rest/my/projects/{id}/confirm", r -> {
            Store.User u = r.user();
            JSONObject p = project(r);
            check(p, u);
            BigDecimal a = Req.amount(r.rsa("invest_amount")), remain = remain(p);
            if (a == null || a.signum() <= 0) {
                return fail(Store.ERROR, "请输入正确的出借金额");
            }
            if (a.compareTo(MIN.min(remain)) < 0) {
                return fail(Store.ERROR, "出借金额不能低于" + Store.money(MIN.min(remain)) + "元");
            }
            if (a.compareTo(remain) > 0) {
                return fail(Store.ERROR, "出借金额超过剩余可投金额" + Store.money(remain) + "元");
            }
            if (u.riskStatus == 0) {
                return fail(RISK_TEST, "出借前请先完成风险承受能力评估");
            }
            BigDecimal held = held(st, u), limit = limit(u);
            String limitText = type(u) + "用户的出借限额为" + Store.money(limit) + "元，当前待收本金" + Store.money(held) + "元";
            if (!"1".equals(r.p("isOverload")) && a.compareTo(limit) > 0) {
                return fail(OVER_SINGLE, "本次出借金额超过了您的风险承受能力（" + type(u) + "），是否继续出借？|" + limitText);
            }
            if (!"1".equals(r.p("isOverload")) && held.add(a).compareTo(limit) > 0) {
                return fail(OVER_TOTAL, "本次出借后您的待收本金将超过出借限额，是否继续出借？|" + limitText);
            }
            JSONObject i = obj("invest_id", st.nextId(), "user_id", u.id, "project_id", p.getInt("id"), "kind", "project",
                    "amount", a, "status", 0, "coupon_id", 0, "invest_time", Store.now(), "ofc_id", r.p("ofc_id"));
            synchronized (st) {
                st.investments.add(i);
            }
            return ok("请确认支付信息", payment(u, i, null));
        });
        s.route("POST", "rest/my/projects/{id}/preview", r -> {
            Store.User u = r.user();
            JSONObject i = unpaid(u, r);
            return ok("", payment(u, i, coupon(u, i, r.i("coupon_id", 0))));
        });
        s.route("POST", "rest/my/projects/{id}/pay", r -> {
            Store.User u = r.user();
            synchronized (st) {
                JSONObject i = unpaid(u, r);
                return pay(st, u, i, coupon(u, i, r.i("coupon_id", 0)));
            }
        });
        // the status of an invest order: 1 unpaid; paid 0 (lending), 2 (gift address wanted), 3 (transfer); 4 unknown or cancelled
        s.route("GET", "rest/my/investstatus", r -> {
            Store.User u = r.user();
            JSONObject i = st.investment(r.i("invest_id", -1));
            if (i == null || i.getInt("user_id") != u.id || i.getInt("status") == 5) {
                return fail(4, "出借记录不存在或已取消");
            }
            if (i.getInt("status") == 0) {
                return fail(Store.ERROR, "支付处理中，请稍候");
            }
            return fail("debt".equals(i.optString("kind")) ? 3
                    : st.project(i.getInt("project_id")).optString("gift").isEmpty() || i.has("gift_need") ? 0 : 2, "支付成功");
        });
        s.route("POST", "rest/investAddress", r -> {
            Store.User u = r.user();
            JSONObject i = mine(u, r.i("invest_id", -1));
            if (i == null || i.getInt("status") == 0) {
                return fail(Store.ERROR, "出借记录不存在");
            }
            int address = r.i("address_id", 0);
            if ("1".equals(r.p("isGoods")) && address(u, address) == null) {
                return fail(Store.ERROR, "请选择收货地址");
            }
            i.put("gift_need", r.i("isGoods", 0)).put("gift_address_id", address).put("gift_memo", r.p("memo"));
            return ok("提交成功");
        });
        s.route("POST", "rest/my/projects/{id}/ofcs", r -> {
            JSONObject i = mine(r.user(), r.id(0));
            if (i == null) {
                return fail(Store.ERROR, "出借记录不存在");
            }
            String ofc = r.p("ofc_id").trim();
            for (JSONObject o : st.ofcs) {
                if (ofc.isEmpty() || ofc.equals(String.valueOf(o.getInt("ofc_id")))) {
                    i.put("ofc_id", ofc);
                    return ok(ofc.isEmpty() ? "已跳过" : "已指定OFC");
                }
            }
            return fail(Store.ERROR, "OFC编号不存在");
        });
        s.route("POST", "rest/my/projects/{id}/success", r -> {
            JSONObject i = mine(r.user(), r.id(0));
            if (i == null || i.getInt("status") == 0) {
                return fail(Store.ERROR, "出借记录不存在");
            }
            boolean promo = amount(i).compareTo(new BigDecimal(1000)) >= 0;
            String name = st.project(i.getInt("project_id")).getString("project_name");
            return ok(i.optString("ofc_id"), obj("promo_status", promo ? 1 : 0, "promo_title", "分享出借喜讯，好友注册即得红包",
                    "promo_picUrl", s.baseUrl() + "img/promo.png", "promo_share_title", "我在平台出借了" + name,
                    "promo_share_content", "出借满1000元即可分享领红包", "promo_share_picUrl", s.baseUrl() + "img/share.png",
                    "promo_share_recommendUrl", s.baseUrl() + "h5/recommend/" + i.getInt("user_id")));
        });
    }

    private JSONObject project(Req r) {
        JSONObject p = st.project(r.id(0));
        if (p == null) {
            throw new StubServer.Reply(Store.ERROR, "项目不存在");
        }
        return p;
    }

    /** The project can be invested in by the user now; otherwise answers with the reason. */
    private static void check(JSONObject p, Store.User u) throws Exception {
        if (p.getInt("project_status") != 2 || remain(p).signum() <= 0) {
            throw new StubServer.Reply(Store.ERROR, "该项目当前不可出借");
        }
        if (u.xwStatus == 0) {
            throw new StubServer.Reply(Store.NEED_XW, "请先开通银行存管账户");
        }
    }

    static BigDecimal remain(JSONObject p) throws Exception {
        return new BigDecimal(p.get("total").toString()).subtract(new BigDecimal(p.get("invested").toString()));
    }

    static BigDecimal dec(Object value) {
        return Req.amount(String.valueOf(value).replace("元", ""));
    }

    static BigDecimal amount(JSONObject investment) throws Exception {
        return dec(investment.get("amount"));
    }

    static String type(Store.User u) {
        return LIMITS.containsKey(u.riskType) ? u.riskType : "保守型";
    }

    static BigDecimal limit(Store.User u) {
        return LIMITS.get(type(u));
    }

    static int months(JSONObject p) throws Exception {
        return Integer.parseInt(p.getString("project_duration").replaceAll("\\D", ""));
    }

    private LocalDateTime stop(JSONObject p) throws Exception {
        // The end date depends only on the project id and the start time. For example, id 12 gives
        // 3 + 12 % 5 = 5 days after start, and the offset always falls between 3 and 7 days.
        return started.plusDays(3 + p.getInt("id") % 5);
    }

    private static String time(LocalDateTime t) {
        return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** Interest paid monthly, the capital with the last instalment; the extra rate2 is the platform's bonus. */
    private JSONObject estimate(JSONObject p, BigDecimal a) throws Exception {
        int n = months(p);
        BigDecimal twelve = new BigDecimal(1200);
        BigDecimal monthly = a.multiply(new BigDecimal(p.getString("project_rate"))).divide(twelve, 2, RoundingMode.DOWN);
        BigDecimal bonus = a.multiply(new BigDecimal(p.getString("project_rate2"))).multiply(new BigDecimal(n)).divide(twelve, 2, RoundingMode.DOWN);
        JSONArray list = new JSONArray();
        LocalDate day = stop(p).toLocalDate().plusDays(1);
        for (int k = 1; k <= n; k++) {
            BigDecimal capital = k == n ? a : BigDecimal.ZERO;
            list.put(obj("repay_time", day.plusMonths(k).toString(), "repay_income", Store.money(monthly),
                    "repay_capital", Store.money(capital), "repay_amount", Store.money(monthly.add(capital))));
        }
        return obj("settle_tip", "满标放款后次日起息，预计" + day + "起息", "expect_income",
                Store.money(monthly.multiply(new BigDecimal(n))) + "元", "discount_amount", Store.money(bonus) + "元", "repay_list", list);
    }

    private List<JSONObject> paid(int projectId) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        synchronized (st) {
            for (JSONObject i : st.investments) {
                int status = i.getInt("status");
                if ("project".equals(i.optString("kind")) && i.getInt("project_id") == projectId && status != 0 && status != 5) {
                    rows.add(i);
                }
            }
        }
        return rows;
    }

    /** The user's principal still held in projects and bought debts (paid and not repaid or transferred). */
    static BigDecimal held(Store st, Store.User u) throws Exception {
        BigDecimal sum = BigDecimal.ZERO;
        synchronized (st) {
            for (JSONObject i : st.investments) {
                if (i.getInt("user_id") == u.id && i.getInt("status") == 1) {
                    sum = sum.add(amount(i));
                }
            }
        }
        return sum;
    }

    private Store.User user(int id) {
        for (Store.User u : st.users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    private JSONObject mine(Store.User u, int investId) throws Exception {
        JSONObject i = st.investment(investId);
        return i != null && i.getInt("user_id") == u.id && "project".equals(i.optString("kind")) ? i : null;
    }

    private JSONObject unpaid(Store.User u, Req r) throws Exception {
        JSONObject i = mine(u, r.id(0));
        if (i == null || i.getInt("status") != 0) {
            throw new StubServer.Reply(Store.ERROR, i == null ? "出借记录不存在" : "该笔出借已支付");
        }
        return i;
    }

    private static boolean usable(JSONObject c, BigDecimal a) throws Exception {
        return c.optInt("status") == 1 && dec(c.get("limit_amount")).compareTo(a) <= 0;
    }

    /** Pays a confirmed investment from the balance, less the coupon (also after a depository recharge). */
    static JSONObject pay(Store st, Store.User u, JSONObject i, JSONObject c) throws Exception {
        JSONObject p = st.project(i.getInt("project_id"));
        BigDecimal a = amount(i), pay = due(i, c);
        if (p.getInt("project_status") != 2 || remain(p).compareTo(a) < 0) {
            return fail(Store.ERROR, "项目剩余可投金额不足");
        }
        if (u.balance.compareTo(pay) < 0) {
            return fail(Store.ERROR, "账户余额不足，请先充值");
        }
        st.move(u, pay.negate(), "出借" + p.getString("project_name"), String.valueOf(i.getInt("invest_id")));
        i.put("status", 1).put("coupon_id", c == null ? 0 : c.getInt("id")).put("invest_time", Store.now());
        if (c != null) {
            c.put("status", 2);
        }
        p.put("invested", new BigDecimal(p.get("invested").toString()).add(a));
        if (remain(p).signum() == 0) {
            p.put("project_status", 3);
        }
        return p.optString("gift").isEmpty() ? ok("出借成功")
                : fail(Store.FLAG_TWO, "出借成功，本项目赠送" + p.getString("gift") + "，请填写配送地址");
    }

    /** What the investor pays: the amount less the coupon. */
    static BigDecimal due(JSONObject i, JSONObject c) throws Exception {
        return amount(i).subtract(c == null ? BigDecimal.ZERO : dec(c.get("amount"))).max(BigDecimal.ZERO);
    }

    /** The user's coupon of that id when it can be used for the investment, null for id 0; else answers why not. */
    static JSONObject coupon(Store.User u, JSONObject investment, int id) throws Exception {
        for (JSONObject c : u.coupons) {
            if (id != 0 && c.optInt("id") == id && usable(c, amount(investment))) {
                return c;
            }
        }
        if (id != 0) {
            throw new StubServer.Reply(Store.ERROR, "该优惠券不可用于本次出借");
        }
        return null;
    }

    private static JSONObject address(Store.User u, int id) {
        for (JSONObject a : u.addresses) {
            if (a.optInt("id") == id) {
                return a;
            }
        }
        return null;
    }

    /** What the payment screen shows: the user's money, the sum to pay after the coupon, what is missing. */
    private static JSONObject payment(Store.User u, JSONObject i, JSONObject coupon) throws Exception {
        BigDecimal a = amount(i), pay = a.subtract(coupon == null ? BigDecimal.ZERO : dec(coupon.get("amount"))).max(BigDecimal.ZERO);
        BigDecimal missing = pay.subtract(u.balance);
        int usable = 0;
        for (JSONObject c : u.coupons) {
            usable += usable(c, a) ? 1 : 0;
        }
        return obj("amount", Store.money(u.balance.add(u.cardBalance).add(u.bonusBalance)), "withdraw_amount", Store.money(u.balance) + "元",
                "card_amount", Store.money(u.cardBalance) + "元", "bonus_amount", Store.money(u.bonusBalance) + "元",
                "investing_amount", Store.money(pay), "invest_id", String.valueOf(i.getInt("invest_id")),
                "remain_amount", missing.signum() <= 0 ? "0" : Store.money(missing), "is_coupon", usable > 0 ? 1 : 0,
                "coupon_id", coupon == null ? 0 : coupon.getInt("id"),
                "coupon_text", coupon != null ? "抵扣" + Store.money(dec(coupon.get("amount"))) + "元" : usable + "张优惠券可用");
    }
}
