// Part of the stand-in REST server (see StubServer): money. Balances, recharge and withdrawal, recharge
// cards, bank cards, the depository's (XW) pages with their evvolin:// links back to the app,
// authorization, and the borrower's account (state in User.info under the home reply's keys xw_borrower_status,
// borrower_balance, borrower_*): loans (projects whose borrower_id is the user) and repayments.
package com.evvolin.stub;

import static com.evvolin.stub.Store.money;
import static com.evvolin.stub.StubServer.fail;
import static com.evvolin.stub.StubServer.obj;
import static com.evvolin.stub.StubServer.ok;
import static com.evvolin.stub.StubServer.page;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class MoneyRoutes {
    static final int WITHDRAW_DISABLED = 21, BIND_CARD = 6;
    static final BigDecimal MIN_WITHDRAW = new BigDecimal(10), SINGLE_LIMIT = new BigDecimal(50000);
    static final String INDEX = "evvolin://index?id=4";
    static final String[] BANKS = {"中国工商银行", "中国建设银行", "中国农业银行", "招商银行", "交通银行"};
    static final String[] AUTH_AMOUNTS = {"1万元", "5万元", "10万元", "50万元"}, AUTH_TERMS = {"1年", "2年", "3年"};

    /** Recharge-card keys not yet redeemed, with their amounts (logged at start). */
    public final Map<String, BigDecimal> cards = new HashMap<>();
    /** Recharge, withdrawal and borrower fund-flow records per user id, oldest first. */
    private final Map<Integer, List<JSONObject>> charges = new HashMap<>(), withdrawals = new HashMap<>(), borrowerFlows = new HashMap<>();
    private final StubServer s;
    private final Store st;

    public MoneyRoutes(StubServer s) {
        this.s = s;
        st = s.store;
        for (int i = 1; i <= 5; i++) {
            String key = Store.hex(8).toUpperCase();
            cards.put(key, new BigDecimal(100 * i));
            System.out.println("[stub] recharge card " + key + ": " + 100 * i + "元");
        }
        s.route("GET", "rest/my/capital/dailyInterest", r -> {
            Store.User u = r.user();
            List<JSONObject> rows = new ArrayList<>();
            synchronized (st) {
                for (JSONObject i : st.investments) {
                    JSONObject p = st.project(i.optInt("project_id"));
                    if (i.optInt("user_id") != u.id || p == null || i.optInt("status") != 1 && i.optInt("status") != 3) {
                        continue;
                    }
                    BigDecimal day = amount(i, "amount").multiply(new BigDecimal(p.getString("project_rate")))
                            .divide(new BigDecimal(36500), 2, RoundingMode.HALF_UP);
                    for (LocalDate d = LocalDate.parse(i.getString("invest_time").substring(0, 10)).plusDays(1);
                         !d.isAfter(LocalDate.now()); d = d.plusDays(1)) {
                        rows.add(obj("source", p.getString("project_name"), "interest_date", d.toString(), "interest_amount", money(day) + "元"));
                    }
                }
            }
            rows.sort((a, b) -> b.optString("interest_date").compareTo(a.optString("interest_date")));
            return page(rows, r.page());
        });
        s.route("GET", "rest/my/capital/flow/new", r -> page(newestFirst(r.user().flows), r.page()));
        s.route("GET", "rest/my/capital/chargeRecords", r -> page(newestFirst(records(charges, r.user())), r.page()));
        s.route("GET", "rest/my/capital/withdrawRecords", r -> page(newestFirst(records(withdrawals, r.user())), r.page()));

        s.route("GET", "rest/my/xw/charge", r -> {
            Store.User u = r.user();
            JSONObject c = card(u);
            return ok("", balances(u).put("bank_name", c.getString("bank_name")).put("bank", c.getString("bank_name"))
                    .put("single_limit", money(SINGLE_LIMIT) + "元").put("day_limit", money(SINGLE_LIMIT.multiply(new BigDecimal(4))) + "元")
                    .put("month_limit", money(SINGLE_LIMIT.multiply(new BigDecimal(20))) + "元").put("card_code", last4(c))
                    .put("bank_pic_url", c.getString("bank_pic_url")).put("warn_content", "").put("news_id", 0)
                    .put("charge_stop_info", c.optString("charge_stop_info")));
        });
        s.route("POST", "rest/my/xw/charge", r -> {
            Store.User u = r.user();
            JSONObject c = card(u);
            BigDecimal a = Req.amount(r.rsa("chargeAmt"));
            if (!c.optString("charge_stop_info").isEmpty()) {
                return fail(Store.ERROR, c.optString("charge_stop_info"));
            }
            if (a == null || a.compareTo(BigDecimal.ONE) < 0 || a.compareTo(SINGLE_LIMIT) > 0) {
                return fail(Store.ERROR, "单笔充值金额需在1元至" + money(SINGLE_LIMIT) + "元之间");
            }
            st.move(u, a, "充值", "");
            records(charges, u).add(obj("status_desc", "充值成功", "amount", money(a) + "元", "request_num", "CZ" + st.nextId(), "operate_time", Store.now()));
            return xwPage("充值成功", "您已从" + c.getString("bank_name") + "（尾号" + last4(c) + "）充值" + money(a) + "元", INDEX);
        });
        // the status of a recharge order: one of the user's recharge records, by its order number
        s.route("GET", "rest/my/chargestatus", r -> {
            for (JSONObject c : records(charges, r.user())) {
                if (c.getString("request_num").equals(r.p("on_order"))) {
                    return c.getString("status_desc").equals("充值成功") ? ok("充值成功") : fail(Store.ERROR, "充值处理中，请稍候");
                }
            }
            return fail(Store.NOT_FOUND, "充值订单不存在");
        });
        s.route("GET", "rest/my/capital/remit", r -> {
            Store.User u = xw(r);
            return ok("", obj("name", u.realName.isEmpty() ? u.phone : u.realName, "bankNum", String.format("62360000%08d", u.id),
                    "bankName", "新网银行", "bankAddress", "新网银行成都分行营业部", "remitInfoUrl", s.baseUrl() + "img/remit-guide.png"));
        });

        s.route("GET", "rest/my/xw/withdraw", r -> {
            Store.User u = r.user();
            JSONObject c = card(u);
            JSONObject o = balances(u).put("withdraw_min_amount", money(MIN_WITHDRAW)).put("bank_name", c.getString("bank_name"))
                    .put("card_code", last4(c)).put("bank_pic_url", c.getString("bank_pic_url")).put("warn_content", "").put("news_id", 0);
            boolean low = u.balance.compareTo(MIN_WITHDRAW) < 0;
            return (low ? fail(WITHDRAW_DISABLED, "可提现金额不足" + money(MIN_WITHDRAW) + "元") : ok("")).put("result_object", o);
        });
        s.route("GET", "rest/my/xw/withdrawCal", r -> {
            Store.User u = r.user();
            BigDecimal a = withdrawable(u, r.p("withdraw_amount")), fee = fee(a);
            return ok("", obj("commission", money(fee) + "元", "arrivalAmt", money(a.subtract(fee)) + "元",
                    "commissionDetail", "按提现金额的0.1%收取，最低2元", "balance", money(u.balance.subtract(a))));
        });
        s.route("POST", "rest/my/xw/withdraw", r -> {
            Store.User u = r.user();
            JSONObject c = card(u);
            BigDecimal a = withdrawable(u, r.rsa("withdraw_amount")), arrival = a.subtract(fee(a));
            st.move(u, a.negate(), "提现", "");
            records(withdrawals, u).add(obj("withdraw_amount", money(a) + "元", "cancel_status", 0, "operate_time", Store.now(),
                    "request_num", "TX" + st.nextId(), "withdraw_result", "提现成功", "request_time", Store.now()));
            return xwPage("提现", "提现" + money(a) + "元已提交", "evvolin://withdrawsuccess?title=" + enc("提现申请成功")
                    + "&description=" + enc(money(arrival) + "元将转入" + c.getString("bank_name") + "（尾号" + last4(c) + "）"));
        });

        s.route("GET", "rest/my/capital/chargeCard", r -> ok(money(r.user().cardBalance)));
        s.route("GET", "rest/my/capital/chargeCard/verifyImage", r -> UserRoutes.captcha(st, "card:" + r.user().token));
        s.route("POST", "rest/my/capital/chargeCard", r -> {
            Store.User u = r.user();
            if (!st.checkCaptcha("card:" + u.token, r.p("verify_code"))) {
                return fail(Store.ERROR, "验证码错误，请重新输入");
            }
            BigDecimal a;
            synchronized (st) {
                a = cards.remove(r.rsa("key").toUpperCase());
                if (a != null) {
                    u.cardBalance = u.cardBalance.add(a);
                }
            }
            return a == null ? fail(Store.ERROR, "充值卡识别码无效或已使用") : ok("充值成功，" + money(a) + "元已存入充值卡余额");
        });

        s.route("GET", "rest/my/banks", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject b : r.user().banks) {
                rows.add(new JSONObject(b.toString()).put("bank_card_code", "**** **** **** " + last4(b)));
            }
            return page(rows, 1);
        });
        s.route("POST", "rest/my/{id}/setBank", r -> {
            Store.User u = r.user();
            JSONObject b = bank(u, r.id(0));
            for (JSONObject x : u.banks) {
                x.put("bank_default", x == b ? 1 : 0);
            }
            return ok("已设为默认银行卡");
        });
        s.route("POST", "rest/my/{id}/deleteBank", r -> {
            Store.User u = r.user();
            JSONObject b = bank(u, r.id(0));
            if (b.getInt("bank_default") == 1) {
                return fail(Store.ERROR, "默认银行卡不能删除");
            }
            u.banks.remove(b);
            return ok("已删除");
        });
        s.route("POST", "rest/my/{id}/addBankInfo", r -> {
            JSONObject b = bank(r.user(), r.id(0));
            if (r.p("bank_address").trim().isEmpty()) {
                return fail(Store.ERROR, "请填写开户支行");
            }
            b.put("bank_address", r.p("bank_address")).put("bank_city", r.p("bank_city")).put("bank_prov", r.p("bank_prov"));
            return ok("银行卡信息已补全");
        });
        s.route("GET", "rest/my/llBankList", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (String b : BANKS) {
                rows.add(obj("bank_name", b));
            }
            return page(rows, 1);
        });
        s.route("POST", "rest/my/checkCardCode", r -> {
            r.user();
            return r.rsa("bank_card_code").matches("\\d{16,19}") ? ok("银行卡校验通过") : fail(Store.ERROR, "银行卡号有误，请重新输入");
        });
        s.route("POST", "rest/my/info/idCardPhoto", r -> {
            Store.User u = r.user();
            for (String side : new String[]{"card_pros", "card_cons"}) {
                if (ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(r.p(side)))) == null) {
                    return fail(Store.ERROR, "身份证照片无法识别，请重新拍摄");
                }
            }
            u.info.put("id_card_photo", 1);
            return ok("上传成功");
        });

        // the depository's pages: each does its work at once and links back to the app
        s.route("GET", "rest/my/xw/register", r -> {
            Store.User u = r.user();
            if (u.xwStatus == 1) {
                return fail(Store.ERROR, "您已开通银行存管账户");
            }
            u.xwStatus = 1;
            JSONObject c = u.banks.isEmpty() ? bind(u, u.bankCard) : card(u);
            return xwPage("开通银行存管账户", "存管账户已开通，已绑定" + c.getString("bank_name") + "（尾号" + last4(c) + "）", INDEX);
        });
        s.route("POST", "rest/my/info/borrowerAdd", r -> {
            Store.User u = xw(r);
            if (u.info.optInt("xw_borrower_status") != 0) {
                return fail(Store.ERROR, "您已开通借款账户");
            }
            u.info.put("xw_borrower_status", 2).put("borrower_balance", money(BigDecimal.ZERO)).put("borrower_mobile", u.phone)
                    .put("borrower_name", u.realName.isEmpty() ? u.phone : u.realName).put("borrower_virtual_card_no", String.format("62361000%08d", u.id))
                    .put("borrower_xw_name", "新网银行").put("borrower_xw_address", "新网银行成都分行营业部");
            if (!u.banks.isEmpty()) {
                borrowerCard(u, card(u));
            }
            return xwPage("开通借款账户", "借款账户已开通", INDEX);
        });
        s.route("GET", "rest/my/xw/password", r -> {
            Store.User u = xw(r);
            return xwPage("修改交易密码", (r.has("t") ? "借款" : "出借") + "账户交易密码已修改（手机尾号" + u.phone.substring(u.phone.length() - 4) + "）", INDEX);
        });
        s.route("GET", "rest/my/xw/phone", r -> {
            Store.User u = xw(r);
            return xwPage("更新预留手机", "银行预留手机已更新为" + u.phone.substring(0, 3) + "****" + u.phone.substring(7), INDEX);
        });
        s.route("GET", "rest/my/xw/bankCard/bind", r -> {
            Store.User u = xw(r);
            if (r.has("t")) {
                if (u.info.optInt("xw_borrower_status") != 2 || u.banks.isEmpty()) {
                    return fail(Store.ERROR, u.banks.isEmpty() ? "请先绑定出借账户银行卡" : "借款账户无需绑卡");
                }
                borrowerCard(u, card(u));
                return xwPage("绑定银行卡", "借款账户已绑定尾号" + last4(card(u)) + "的银行卡", INDEX);
            }
            if (!u.banks.isEmpty()) {
                return fail(Store.ERROR, "您已绑定银行卡，请先解绑");
            }
            JSONObject c = bind(u, "");
            return xwPage("绑定银行卡", "已绑定" + c.getString("bank_name") + "（尾号" + last4(c) + "）", INDEX);
        });
        s.route("GET", "rest/my/xw/bankCard/unbind", r -> {
            Store.User u = r.user();
            JSONObject c = card(u);
            if (r.has("t")) {
                u.info.put("xw_borrower_status", 2);
            } else {
                u.banks.remove(c);
                if (!u.banks.isEmpty()) {
                    u.banks.get(0).put("bank_default", 1);
                }
            }
            return xwPage("解绑银行卡", "已解绑" + c.getString("bank_name") + "（尾号" + last4(c) + "）", INDEX);
        });
        s.route("GET", "rest/my/xw/authorization", r -> {
            JSONObject info = xw(r).info;
            return ok("", obj("authorization_flag", info.has("authorization_amount") ? 1 : 0,
                    "authorization_amount", info.optString("authorization_amount"), "authorization_time", info.optString("authorization_time"),
                    "authorization_amount_list", new JSONArray(AUTH_AMOUNTS), "authorization_time_list", new JSONArray(AUTH_TERMS)));
        });
        s.route("POST", "rest/my/xw/authorization", r -> {
            JSONObject info = xw(r).info;
            int a = r.i("auth_amount", 0), t = r.i("auth_time", 0);
            if (a < 1 || a > AUTH_AMOUNTS.length || t < 1 || t > AUTH_TERMS.length) {
                return fail(Store.ERROR, "请选择授权金额和授权期限");
            }
            LocalDate end = LocalDate.now().plusYears(t);
            info.put("authorization_amount", AUTH_AMOUNTS[a - 1])
                    .put("authorization_time", end.getYear() + "年" + end.getMonthValue() + "月" + end.getDayOfMonth() + "日");
            return xwPage("授权", "已授权" + AUTH_AMOUNTS[a - 1] + "，有效期至" + info.getString("authorization_time"), INDEX);
        });
        s.route("POST", "rest/my/xw/authorization/cancel", r -> {
            JSONObject info = xw(r).info;
            if (info.remove("authorization_amount") == null) {
                return fail(Store.ERROR, "您尚未授权");
            }
            info.remove("authorization_time");
            return ok("已取消授权", obj());
        });
        // pay for a confirmed, unpaid investment as InvestRoutes and DebtRoutes do, after the depository
        // has recharged what the balance lacks
        s.route("POST", "rest/my/{kind}/{id}/charge", r -> {
            Store.User u = xw(r);
            boolean debt = r.groups[0].equals("debts");
            synchronized (st) {
                JSONObject inv = st.investment(r.id(1));
                if (inv == null || inv.optInt("user_id") != u.id || inv.optInt("status") != 0 || !inv.optString("kind").equals(debt ? "debt" : "project")) {
                    return fail(Store.ERROR, "订单不存在或已支付");
                }
                JSONObject coupon = debt ? null : InvestRoutes.coupon(u, inv, r.i("coupon_id", 0));
                BigDecimal pay = debt ? amount(inv, "real_amount") : InvestRoutes.due(inv, coupon);
                BigDecimal lack = pay.subtract(u.balance);
                if (lack.signum() > 0) {
                    card(u);
                    st.move(u, lack, "充值", "");
                    records(charges, u).add(obj("status_desc", "充值成功", "amount", money(lack) + "元", "request_num", "CZ" + st.nextId(), "operate_time", Store.now()));
                }
                JSONObject paid = debt ? DebtRoutes.pay(st, u, r.id(1)) : InvestRoutes.pay(st, u, inv, coupon);
                if (paid.getInt("result_code") != Store.OK && paid.getInt("result_code") != Store.FLAG_TWO) {
                    return paid;
                }
                return xwPage("支付", "已支付" + money(pay) + "元", "evvolin://investsuccess?status="
                        + (debt ? 2 : paid.getInt("result_code") == Store.FLAG_TWO ? 0 : 1) + "&invest_id=" + r.id(1));
            }
        });
        s.route("GET", "rest/my/xw/borrower/payment", r -> {
            Store.User u = r.user();
            List<JSONObject> rows = new ArrayList<>();
            synchronized (st) {
                for (JSONObject p : st.projects) {
                    if (isLoan(u, p)) {
                        rows.add(loan(u, p));
                    }
                }
            }
            return page(rows, r.page());
        });
        s.route("POST", "rest/my/xw/borrower/payment/{id}", r -> {
            Store.User u = r.user();
            synchronized (st) {
                JSONObject p = st.project(r.id(0));
                if (p == null || !isLoan(u, p)) {
                    return fail(Store.ERROR, "借款不存在或已还清");
                }
                int n = periods(p), k = p.optInt("repaid_periods") + 1;
                BigDecimal total = amount(p, "total"), due = due(p);
                if (borrowerBalance(u).compareTo(due) < 0) {
                    return fail(Store.ERROR, "借款账户余额不足，请先充值");
                }
                u.info.put("borrower_balance", money(borrowerBalance(u).subtract(due)));
                records(borrowerFlows, u).add(obj("source", p.getString("project_name") + " 第" + k + "期", "amount", money(due),
                        "finish_time", Store.now(), "pay_type", "还款", "type", 0));
                p.put("repaid_periods", k);
                for (JSONObject i : st.investments) {
                    if (i.optInt("project_id") == p.getInt("id") && (i.optInt("status") == 1 || i.optInt("status") == 3)) {
                        BigDecimal share = due.multiply(amount(i, "amount")).divide(total, 2, RoundingMode.DOWN);
                        for (Store.User x : st.users) {
                            if (x.id == i.optInt("user_id")) {
                                st.move(x, share, "回款 " + p.getString("project_name"), i.get("invest_id").toString());
                            }
                        }
                        if (k == n) {
                            i.put("status", 2);
                        }
                    }
                }
                if (k == n) {
                    p.put("project_status", 9);
                }
            }
            return ok("还款成功");
        });
        s.route("GET", "rest/my/borrower/flow", r -> page(newestFirst(records(borrowerFlows, r.user())), r.page()));
    }

    private static BigDecimal borrowerBalance(Store.User u) {
        BigDecimal b = Req.amount(u.info.optString("borrower_balance"));
        return b == null ? BigDecimal.ZERO : b;
    }

    private static void borrowerCard(Store.User u, JSONObject c) throws Exception {
        u.info.put("xw_borrower_status", 1).put("borrower_bank_card_code", c.getString("bank_card_code"))
                .put("borrower_bank_name", c.getString("bank_name")).put("borrower_bank_img_url", c.getString("bank_pic_url"));
    }

    private static List<JSONObject> newestFirst(List<JSONObject> rows) {
        List<JSONObject> copy = new ArrayList<>(rows);
        Collections.reverse(copy);
        return copy;
    }

    private synchronized List<JSONObject> records(Map<Integer, List<JSONObject>> all, Store.User u) {
        return all.computeIfAbsent(u.id, k -> new ArrayList<>());
    }

    private static BigDecimal amount(JSONObject row, String key) {
        return Req.amount(row.opt(key).toString().replace("元", ""));
    }

    private static String enc(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    private static String last4(JSONObject bank) {
        String code = bank.optString("bank_card_code");
        return code.substring(code.length() - 4);
    }

    private static JSONObject balances(Store.User u) throws Exception {
        return obj("amount", money(u.balance.add(u.cardBalance).add(u.bonusBalance)), "withdraw_amount", money(u.balance),
                "card_amount", money(u.cardBalance), "bonus_amount", money(u.bonusBalance));
    }

    private static JSONObject xwPage(String title, String text, String link) throws Exception {
        return StubServer.html(title, "<p>" + text + "</p><p><a href=\"" + link + "\">返回</a></p>");
    }

    /** The signed-in user; answers NEED_XW when the depository account is not opened. */
    private static Store.User xw(Req r) {
        Store.User u = r.user();
        if (u.xwStatus == 0) {
            throw new StubServer.Reply(Store.NEED_XW, "请先开通银行存管账户");
        }
        return u;
    }

    /** The user's default card; answers NEED_XW without a depository account, BIND_CARD without a card. */
    private static JSONObject card(Store.User u) {
        if (u.xwStatus == 0) {
            throw new StubServer.Reply(Store.NEED_XW, "请先开通银行存管账户");
        }
        for (JSONObject b : u.banks) {
            if (b.optInt("bank_default") == 1) {
                return b;
            }
        }
        throw new StubServer.Reply(BIND_CARD, "请先绑定银行卡");
    }

    private static JSONObject bank(Store.User u, int id) {
        for (JSONObject b : u.banks) {
            if (b.optInt("bank_card_id") == id) {
                return b;
            }
        }
        throw new StubServer.Reply(Store.ERROR, "银行卡不存在");
    }

    /** A new default card of the user: the given number, or one the bank issues. */
    public JSONObject bind(Store.User u, String number) throws Exception {
        for (JSONObject b : u.banks) {
            b.put("bank_default", 0);
        }
        int id = st.nextId();
        JSONObject b = obj("bank_card_id", id, "bank_name", BANKS[id % BANKS.length],
                "bank_card_code", number.isEmpty() ? "6222" + Store.digits(12) : number, "bank_pic_url", s.baseUrl() + "img/bank.png",
                "bank_default", 1, "bank_card_type", 1, "bank_address", "", "bank_city", "", "bank_prov", "", "charge_stop_info", "");
        u.banks.add(b);
        return b;
    }

    private static BigDecimal withdrawable(Store.User u, String text) {
        BigDecimal a = Req.amount(text);
        if (a == null || a.compareTo(MIN_WITHDRAW) < 0 || a.compareTo(u.balance) > 0) {
            throw new StubServer.Reply(Store.ERROR, "提现金额需在" + money(MIN_WITHDRAW) + "元至可提现金额之间");
        }
        return a;
    }

    /** Withdrawal fee: 0.1% of the amount, at least 2 yuan. */
    private static BigDecimal fee(BigDecimal a) {
        return a.multiply(new BigDecimal("0.001")).setScale(2, RoundingMode.HALF_UP).max(new BigDecimal(2));
    }

    /** A loan the user repays: a financed project (status 5, or 6/7 overdue) of which the user is the borrower. */
    private static boolean isLoan(Store.User u, JSONObject p) {
        int status = p.optInt("project_status");
        return p.optInt("borrower_id") == u.id && status >= 5 && status <= 7;
    }

    private static int periods(JSONObject p) {
        String d = p.optString("project_duration");
        return d.endsWith("个月") ? Integer.parseInt(d.replaceAll("\\D", "")) : 1;
    }

    /** Monthly interest, the principal with the last instalment. */
    private static BigDecimal interest(JSONObject p) throws Exception {
        return amount(p, "total").multiply(new BigDecimal(p.getString("project_rate"))).divide(new BigDecimal(1200), 2, RoundingMode.HALF_UP);
    }

    private static BigDecimal due(JSONObject p) throws Exception {
        return p.optInt("repaid_periods") + 1 == periods(p) ? interest(p).add(amount(p, "total")) : interest(p);
    }

    private static JSONObject loan(Store.User u, JSONObject p) throws Exception {
        int n = periods(p), paid = p.optInt("repaid_periods");
        LocalDate start = LocalDate.parse(p.optString("loan_date", LocalDate.now().toString()));
        JSONArray list = new JSONArray();
        for (int k = 1; k <= n; k++) {
            BigDecimal principal = k == n ? amount(p, "total") : BigDecimal.ZERO;
            list.put(obj("paybackTime", start.plusMonths(k).toString(), "paybackInterest", money(interest(p)),
                    "paybackPrincipal", money(principal), "paybackTotal", money(interest(p).add(principal)), "paybackStatus", k <= paid ? 1 : 0));
        }
        BigDecimal due = due(p);
        BigDecimal balance = borrowerBalance(u);
        boolean enough = balance.compareTo(due) >= 0;
        int flag = p.optInt("project_status") != 5 ? 2 : start.plusMonths(paid + 1).isBefore(LocalDate.now()) ? 1 : 0;
        return obj("borrowerBalance", money(balance), "projectAllName", p.getString("project_name"),
                "projectName", p.getString("project_name"), "projectNum", "JK" + p.getInt("id"), "financDeadline", p.optString("project_duration"),
                "confirmPaybackInfo", enough ? "第" + (paid + 1) + "期应还" + money(due) + "元，确认使用借款账户余额还款？"
                        : "借款账户余额不足：第" + (paid + 1) + "期应还" + money(due) + "元，余额" + money(balance) + "元",
                "balanceBorrowerFlag", enough ? 1 : 0, "borrowerPaybackId", p.getInt("id"), "borrowerFlag", flag, "borrowerInterestFinalList", list);
    }
}
