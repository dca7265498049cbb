// Part of the stand-in REST server (see StubServer): the debt-transfer market and buying a debt (DebtApi).
package com.evvolin.stub;

import static com.evvolin.stub.StubServer.fail;
import static com.evvolin.stub.StubServer.obj;
import static com.evvolin.stub.StubServer.ok;
import static com.evvolin.stub.StubServer.page;
import static com.evvolin.stub.Store.money;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers the debt-market routes on construction, all sharing the server's Store. A purchase
 * takes two steps: confirm adds an unpaid investment (status 0, kind "debt"), and pay settles it,
 * moving money and growing the debt's sold amount; the handlers that change debts or investments
 * do so holding the Store's monitor.
 */
public class DebtRoutes {
    /** As AppUtils.CODE_OWN_DEBT, CODE_NO_RISK_TEST, CODE_OVER_SINGLE_LIMIT and CODE_OVER_TOTAL_LIMIT. */
    static final int OWN_DEBT = 10, NO_RISK_TEST = 16, OVER_SINGLE = 18, OVER_TOTAL = 19;
    /**
     * Minimum purchase, always capped by the remainder: with 60 left, START.min(remain) is 60, and
     * since amounts above the remainder are refused, only exactly 60 can be bought.
     */
    static final BigDecimal START = new BigDecimal(100);

    public DebtRoutes(StubServer s) {
        Store st = s.store;
        s.route("GET", "rest/debts", r -> {
            List<JSONObject> rows = new ArrayList<>();
            // Rows are built under the lock; row() returns copies, so paging after the lock is
            // released works on data no other request changes.
            synchronized (st) {
                for (JSONObject d : st.debts) {
                    rows.add(row(d));
                }
            }
            return page(rows, r.page());
        });
        s.route("GET", "rest/debts/{id}", r -> {
            JSONObject d = debt(st, r.id(0));
            if (d == null) {
                return fail(Store.ERROR, "该项目不存在");
            }
            JSONObject p = st.project(d.getInt("project_id"));
            // The token is optional here: with no matching user u is null and risk_status is 0, an
            // untested user gets 1 and a tested one 2.
            Store.User u = st.byToken(r.p("token"));
            BigDecimal remain = remain(d);
            JSONArray plan = plan(remain, d);
            // Expected income is the plan's interest plus the discount on the remainder. Example:
            // remain 1000, debt_rate 12, 90 days, debt_convertrate "5%": interest 3 × 9.86 =
            // 29.58, discount 1000 − 950 = 50, income 79.58, and yieldToMaturity 79.58 × 36500 /
            // (950 × 90) = 33.97%.
            BigDecimal income = income(plan).add(remain.subtract(real(remain, d)));
            int days = days(d);
            return ok("", row(d).put("debt_info_display", d.getInt("debt_status") == 3 ? "该项目已全部出让" : "")
                    .put("repay_list", plan).put("debt_expect_income", money(income) + "元")
                    .put("debt_remain_amount", money(remain) + "元").put("invest_start_amount", money(START.min(remain)))
                    .put("yieldToMaturity", remain.signum() == 0 ? "0.00%" : income.multiply(new BigDecimal(36500))
                            .divide(real(remain, d).multiply(new BigDecimal(days)), 2, RoundingMode.HALF_UP) + "%")
                    .put("debt_value_day", LocalDate.now().toString()).put("debt_repay_way", "按月付息，到期还本")
                    .put("project_repay_day", LocalDate.now().plusDays(days).toString())
                    .put("invest_leader", p.getString("invest_leader"))
                    .put("project_property", p.getInt("project_property")).put("project_category", p.getInt("project_category"))
                    .put("project_name", p.getString("project_name")).put("project_duration", p.getString("project_duration"))
                    .put("project_amount", money(dec(p, "total")) + "元")
                    .put("project_rate", p.getString("project_rate")).put("project_pic_url", s.baseUrl() + p.getString("project_pic_url"))
                    .put("risk_level", u == null || u.riskStatus == 0 ? "查看出借限额" : "出借限额" + money(InvestRoutes.limit(u)) + "元")
                    .put("risk_status", u == null ? 0 : u.riskStatus == 0 ? 1 : 2)
                    .put("risk_text", u == null ? "登录后查看您的风险类型" : u.riskStatus == 0 ? "您尚未进行风险测评" : "您的风险类型：" + InvestRoutes.type(u))
                    .put("tips_new", "<p>受让后按原项目利率计息，折让部分计入收益。出借有风险，决策需谨慎。</p>"));
        });
        s.route("GET", "rest/debts/{id}/investCheck", r -> {
            Store.User u = r.user();
            JSONObject d = debt(st, r.id(0));
            // Only status 1 can be bought; pay sets 3 once the last part is sold.
            if (d == null || d.getInt("debt_status") != 1) {
                return fail(Store.ERROR, "该项目当前不可受让");
            }
            return u.xwStatus == 0 ? fail(Store.NEED_XW, "请先开通银行存管账户") : ok("");
        });
        s.route("GET", "rest/debts/{id}/estimate", r -> {
            JSONObject d = debt(st, r.id(0));
            if (d == null) {
                return fail(Store.ERROR, "该项目不存在");
            }
            // Without invest_amount the estimate covers the whole remainder; an amount Req.amount
            // returns null for, or one not above zero, is refused.
            BigDecimal remain = remain(d), amount = r.has("invest_amount") ? Req.amount(r.p("invest_amount")) : remain;
            if (amount == null || amount.signum() <= 0) {
                return fail(Store.ERROR, "请输入受让金额");
            }
            JSONArray plan = plan(amount, d);
            BigDecimal real = real(amount, d);
            return ok("", obj("settle_tip", "受让当日起息，折让率" + d.getString("debt_convertrate") + "，受让" + money(amount)
                            + "元实际支付" + money(real) + "元", "invest_amount", money(amount), "real_investamount", money(real) + "元",
                    "remain_amount", money(remain) + "元", "real_remain_amount", money(real(remain, d)) + "元",
                    "min_invest_amount", money(START.min(remain)) + "元", "max_ketou_amount", money(remain) + "元",
                    "real_max_amount", money(remain), "debt_convertrate", d.getString("debt_convertrate"),
                    "expect_income", money(income(plan).add(amount.subtract(real))) + "元", "repay_list", plan));
        });
        s.route("POST", "rest/my/debts/{id}/confirm", r -> {
            Store.User u = r.user();
            synchronized (st) {
                JSONObject d = debt(st, r.id(0));
                if (d == null || d.getInt("debt_status") != 1) {
                    return fail(Store.ERROR, "该项目当前不可受让");
                }
                if (u.xwStatus == 0) {
                    return fail(Store.NEED_XW, "请先开通银行存管账户");
                }
                // A seller cannot buy back their own debt; to_url is 0 when the sold holding was
                // itself bought on this market (kind "debt") and 1 otherwise.
                if (d.optInt("seller_id") == u.id) {
                    JSONObject origin = st.investment(d.optInt("origin_invest_id"));
                    return fail(OWN_DEBT, "该项目为您本人出让，不能受让。如需收回，请撤单。").put("result_object",
                            obj("origin_invest_id", d.optInt("origin_invest_id"),
                                    "to_url", origin != null && "debt".equals(origin.optString("kind")) ? 0 : 1));
                }
                BigDecimal amount = Req.amount(r.p("invest_amount")), remain = remain(d);
                if (amount == null || amount.signum() <= 0) {
                    return fail(Store.ERROR, "请输入受让金额");
                }
                if (amount.compareTo(remain) > 0) {
                    return fail(Store.ERROR, "受让金额超过剩余可受让金额" + money(remain) + "元");
                }
                if (amount.compareTo(START.min(remain)) < 0) {
                    return fail(Store.ERROR, "受让金额不能低于起投金额" + money(START.min(remain)) + "元");
                }
                if (u.riskStatus == 0) {
                    return fail(NO_RISK_TEST, "受让前请先完成风险承受能力评估");
                }
                BigDecimal held = InvestRoutes.held(st, u), limit = InvestRoutes.limit(u);
                String limitText = InvestRoutes.type(u) + "用户的出借限额为" + money(limit) + "元，当前待收本金" + money(held) + "元";
                // isConversion "1" skips both limit checks; the text before '|' is the question,
                // after it the limit details. Example: limit 10000, held 9500, amount 1000 passes
                // the single check but fails the total one with code 19.
                if (!"1".equals(r.p("isConversion")) && amount.compareTo(limit) > 0) {
                    return fail(OVER_SINGLE, "本次受让金额超过了您的风险承受能力（" + InvestRoutes.type(u) + "），是否继续受让？|" + limitText);
                }
                if (!"1".equals(r.p("isConversion")) && held.add(amount).compareTo(limit) > 0) {
                    return fail(OVER_TOTAL, "本次受让后您的待收本金将超过出借限额，是否继续受让？|" + limitText);
                }
                // The order keeps both the face amount and the discounted real_amount; nothing is
                // taken from the debt yet, so the remainder shrinks only when pay runs.
                JSONObject inv = obj("invest_id", st.nextId(), "user_id", u.id, "project_id", d.getInt("project_id"),
                        "kind", "debt", "debt_id", d.getInt("debt_id"), "amount", amount, "real_amount", real(amount, d),
                        "status", 0, "coupon_id", 0, "invest_time", Store.now());
                st.investments.add(inv);
                return ok("请确认支付", payment(u, inv));
            }
        });
        s.route("POST", "rest/my/debts/{id}/preview", r -> {
            Store.User u = r.user();
            JSONObject inv = unpaid(st, u, r.id(0));
            return inv == null ? fail(Store.ERROR, "该受让订单不存在或已支付") : ok("", payment(u, inv));
        });
        s.route("POST", "rest/my/debts/{id}/pay", r -> pay(st, r.user(), r.id(0)));
    }

    /**
     * Pays the user's unpaid purchase of a debt from the balance: the seller (if any) is paid, the
     * debt's "sold" grows and a sold-out debt closes (its origin holding becomes transferred).
     */
    public static JSONObject pay(Store st, Store.User u, int investId) throws Exception {
        // The whole payment runs under the Store lock, so two orders for the same debt cannot both
        // pass the remainder check and oversell it.
        synchronized (st) {
            JSONObject inv = unpaid(st, u, investId);
            if (inv == null) {
                return fail(Store.ERROR, "该受让订单不存在或已支付");
            }
            if (u.xwStatus == 0) {
                return fail(Store.NEED_XW, "请先开通银行存管账户");
            }
            JSONObject d = debt(st, inv.getInt("debt_id"));
            BigDecimal amount = dec(inv, "amount"), real = dec(inv, "real_amount");
            // Confirm reserved nothing, so status and remainder are checked again: another buyer
            // may have paid first.
            if (d.getInt("debt_status") != 1 || amount.compareTo(remain(d)) > 0) {
                return fail(Store.ERROR, "剩余可受让金额不足，请重新受让");
            }
            if (u.balance.compareTo(real) < 0) {
                return fail(Store.ERROR, "账户余额不足，请先充值");
            }
            String name = d.getString("debt_name");
            // The buyer pays the discounted price while sold grows by the face amount; the seller
            // receives the same discounted price. Example: 1000 at "5%" takes 950 from the buyer,
            // pays the seller 950 and adds 1000 to sold.
            st.move(u, real.negate(), "受让" + name, String.valueOf(investId));
            d.put("sold", dec(d, "sold").add(amount));
            // Every user whose id equals seller_id is paid; with no such user nobody is credited
            // and the buyer's charge still stands.
            for (Store.User seller : st.users) {
                if (seller.id == d.optInt("seller_id")) {
                    st.move(seller, real, "出让" + name, d.optString("origin_invest_id"));
                }
            }
            // Selling the last part closes the debt with status 3 and marks the holding it came
            // from with status 4.
            if (remain(d).signum() == 0) {
                d.put("debt_status", 3);
                JSONObject origin = st.investment(d.optInt("origin_invest_id"));
                if (origin != null) {
                    origin.put("status", 4);
                }
            }
            inv.put("status", 1).put("invest_time", Store.now());
            return ok("受让成功", obj("invest_id", String.valueOf(investId)));
        }
    }

    /** A debt as the market list shows it, with amount and progress computed from total and sold. */
    public static JSONObject row(JSONObject d) throws Exception {
        BigDecimal total = dec(d, "total"), sold = dec(d, "sold");
        // Progress rounds down: 250 of 1000 gives 25, and 999 of 1000 gives 99, so 100 shows only
        // when sold equals total; a total of zero gives 0 without dividing.
        int bar = total.signum() == 0 ? 0 : sold.multiply(new BigDecimal(100)).divide(total, 0, RoundingMode.DOWN).intValue();
        // Copied through its JSON text, so removing total and sold leaves the stored debt
        // untouched.
        JSONObject row = new JSONObject(d.toString());
        row.remove("total");
        row.remove("sold");
        return row.put("debt_amount", money(total) + "元").put("debt_progress", money(sold) + "/" + money(total))
                .put("debt_progress_bar", bar);
    }

    /**
     * Returns the live object in the Store, not a copy, so pay changes the stored debt;
     * synchronized is reentrant, so callers already holding the lock can call this.
     */
    static JSONObject debt(Store st, int id) {
        synchronized (st) {
            for (JSONObject d : st.debts) {
                if (d.optInt("debt_id") == id) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * A missing order, one of another user, one that is not a debt purchase or one already paid
     * (status not 0) all give null, so callers report one error.
     */
    static JSONObject unpaid(Store st, Store.User u, int investId) {
        JSONObject inv = st.investment(investId);
        boolean mine = inv != null && inv.optInt("user_id") == u.id && "debt".equals(inv.optString("kind"));
        return mine && inv.optInt("status") == 0 ? inv : null;
    }

    static BigDecimal dec(JSONObject o, String key) throws Exception {
        return Req.amount(o.get(key).toString());
    }

    static BigDecimal remain(JSONObject d) throws Exception {
        return dec(d, "total").subtract(dec(d, "sold"));
    }

    /** What the buyer pays for an amount of the debt: the amount less the discount rate. */
    static BigDecimal real(BigDecimal amount, JSONObject d) throws Exception {
        // The rate is read from a text such as "5%": 1000 at 5 gives 1000 × 95 / 100 = 950.00,
        // rounded half up to cents.
        BigDecimal rate = new BigDecimal(d.getString("debt_convertrate").replace("%", ""));
        return amount.multiply(new BigDecimal(100).subtract(rate)).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
    }

    static int days(JSONObject d) throws Exception {
        // Every non-digit is dropped from the duration text, so "90天" gives 90.
        return Integer.parseInt(d.getString("debt_duration").replaceAll("\\D", ""));
    }

    /** Interest every 30 days at the debt's rate, the amount back with the last one. */
    static JSONArray plan(BigDecimal amount, JSONObject d) throws Exception {
        int days = days(d);
        BigDecimal rate = new BigDecimal(d.getString("debt_rate"));
        JSONArray list = new JSONArray();
        // Periods step by 30 days and the last may be shorter: 45 days gives 0–30 and 30–45.
        for (int from = 0; from < days; from += 30) {
            int to = Math.min(days, from + 30);
            // Interest is amount × rate × days / 36500, the rate read as a yearly percentage on a
            // 365-day year: 1000 at 12 for 30 days gives 9.86, for 15 days 4.93.
            BigDecimal income = amount.multiply(rate).multiply(new BigDecimal(to - from)).divide(new BigDecimal(36500), 2, RoundingMode.HALF_UP);
            BigDecimal capital = to == days ? amount : BigDecimal.ZERO;
            list.put(obj("repay_time", LocalDate.now().plusDays(to).toString(), "repay_capital", money(capital),
                    "repay_income", money(income), "repay_amount", money(capital.add(income)), "repay_status", "0"));
        }
        return list;
    }

    static BigDecimal income(JSONArray plan) throws Exception {
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < plan.length(); i++) {
            sum = sum.add(Req.amount(plan.getJSONObject(i).getString("repay_income")));
        }
        return sum;
    }

    /** The amounts the payment screen shows; remain_amount is "0" when the balance covers the price. */
    static JSONObject payment(Store.User u, JSONObject inv) throws Exception {
        // amount sums balance, card and bonus balances, but the shortfall is measured against
        // balance alone, the one pay checks and debits: real 950 with balance 900 gives a
        // shortfall of 50 even if card funds could cover it.
        BigDecimal real = dec(inv, "real_amount"), shortfall = real.subtract(u.balance);
        return obj("amount", money(u.balance.add(u.cardBalance).add(u.bonusBalance)), "withdraw_amount", money(u.balance) + "元",
                "card_amount", money(u.cardBalance) + "元", "bonus_amount", money(u.bonusBalance) + "元",
                "investing_amount", money(dec(inv, "amount")), "real_investamount", money(real),
                "invest_id", String.valueOf(inv.getInt("invest_id")), "remain_amount", shortfall.signum() > 0 ? money(shortfall) : "0");
    }
}
