// Part of the stand-in REST server (see StubServer): the account hub and the user's own investments:
// lists by tab, details with repayment plans, selling a holding and cancelling the sale, the
// repayment calendar, the overdue and risk-warning lists, contract PDFs.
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
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

public class PortfolioRoutes {
    static final int INSUFFICIENT_BALANCE = 20;
    /** Sale fee and cancellation fee as parts of the amount; the lowest discount price as a part of the holding. */
    static final BigDecimal FEE = new BigDecimal("0.005"), CANCEL_FEE = new BigDecimal("0.002"), MIN_PRICE = new BigDecimal("0.9");
    /** invest_result by investment status (0..5). */
    private static final String[] RESULT = {"待支付", "持有中", "已还清", "出让中", "已出让", "已取消"};
    private static final String[] CONTRACTS = {"loan", "Loan agreement", "service", "Lending service agreement",
            "transfer", "Debt transfer agreement", "certify", "Deposit certificate"};
    private final StubServer s;
    private final Store st;

    public PortfolioRoutes(StubServer s) {
        this.s = s;
        st = s.store;
        route("GET", "rest/my/home", this::home);
        route("GET", "rest/my/invest/projects", r -> list(r.user(), "project", r.i("project_tag", 0), r.page()));
        route("GET", "rest/my/invest/debts", r -> r.i("debt_tag", 0) == 4 ? cancelled(r.user(), r.page())
                : list(r.user(), "debt", r.i("debt_tag", 0), r.page()));
        route("GET", "rest/my/invest/overdueOrWarnList", r -> risky(r.user(), r.i("tag", 0) == 0, r.page()));
        route("GET", "rest/my/invest/repayment", r -> calendar(r.user(), "1", r.page()));
        route("GET", "rest/my/invest/unrepayment", r -> calendar(r.user(), "0", r.page()));
        route("GET", "rest/my/invest/contract/{id}/{name}", this::contract);
        route("POST", "rest/my/invest/debts/verifyMessage", r -> {
            st.newSms(r.user().phone);
            return ok("验证码已发送");
        });
        for (String kind : new String[]{"project", "debt"}) {
            String path = "rest/my/invest/" + kind + "s/{id}";
            route("GET", path, r -> detail(r.user(), mine(r, kind)));
            route("POST", path + "/delete", r -> delete(mine(r, kind)));
            route("GET", path + "/exchange", r -> ok("", terms(sellable(mine(r, kind)), null)));
            route("POST", path + "/exchange", r -> sell(r, mine(r, kind)));
            route("GET", path + "/exchangeCancel", r -> cancel(r.user(), mine(r, kind), false));
            route("POST", path + "/exchangeCancel", r -> cancel(r.user(), mine(r, kind), true));
        }
        // the discount quote of both kinds of holding goes through the debts path
        route("POST", "rest/my/invest/debts/{id}/exchangeRate", r -> {
            JSONObject i = sellable(mine(r, null));
            return ok(discount(held(i), price(i, r.p("amount"))));
        });
        route("POST", "rest/my/invest/debts/{id}/exchangeConfirm", r -> {
            JSONObject i = sellable(mine(r, null));
            BigDecimal price = price(i, r.p("sale_price"));
            i.put("quote", price.toPlainString());
            return ok("", terms(i, price));
        });
    }

    private void route(String method, String path, StubServer.Handler h) {
        s.route(method, path, r -> {
            synchronized (st) {
                return h.handle(r);
            }
        });
    }

    // ---- the account hub ----

    private JSONObject home(Req r) throws Exception {
        Store.User u = r.user();
        BigDecimal investing = BigDecimal.ZERO, unsettled = BigDecimal.ZERO, yesterday = BigDecimal.ZERO,
                overdue = BigDecimal.ZERO, warn = BigDecimal.ZERO;
        int kll = 0;
        for (JSONObject i : investments(u, null)) {
            if (!holding(i)) {
                continue;
            }
            BigDecimal held = held(i);
            int ps = ps(i);
            investing = investing.add(held);
            unsettled = unsettled.add(sum(plan(i), "034", "repay_income"));
            if (start(i).isBefore(LocalDate.now())) {
                yesterday = yesterday.add(held.multiply(rate(i)).divide(new BigDecimal(36500), 2, RoundingMode.DOWN));
            }
            overdue = ps == 6 || ps == 7 ? overdue.add(held) : overdue;
            warn = ps == 8 ? warn.add(held) : warn;
            kll += project(i).optInt("project_type", 1) != 1 ? 1 : 0;
        }
        JSONObject bank = null;
        for (JSONObject b : u.banks) {
            bank = b.optInt("bank_default") == 1 ? b : bank;
        }
        int coupons = 0;
        for (JSONObject c : u.coupons) {
            coupons += c.optInt("status") == 1 ? 1 : 0;
        }
        String bankPic = bank == null ? "" : bank.optString("bank_pic_url");
        BigDecimal total = u.balance.add(u.cardBalance).add(u.bonusBalance).add(investing).add(unsettled);
        JSONObject home = obj("xw_status", u.xwStatus == 0 ? 0 : bank == null ? 2 : 1,
                "bank_card_code", bank == null ? "" : bank.optString("bank_card_code"), "bank_name", bank == null ? "" : bank.optString("bank_name"),
                "bank_img_url", bankPic.startsWith("http") ? bankPic : s.baseUrl() + (bankPic.isEmpty() ? "img/bank.png" : bankPic),
                "mobile", u.phone, "xw_borrower_status", u.info.optInt("xw_borrower_status"),
                "wx_name", u.wxName, "wx_flag", u.wxOpenId.isEmpty() ? 0 : 1, "risk_status", u.riskStatus,
                "risk_text", u.riskStatus == 0 ? "未进行风险测评" : "风险类型：" + u.riskType, "risk_image", u.info.optString("risk_image"),
                "pic_url", u.info.optString("pic_url"), "total_amount", Store.money(total), "amount", Store.money(u.balance),
                "unsettled_interest", Store.money(unsettled), "yesterday_interest", Store.money(yesterday),
                "investing_amount", Store.money(investing), "withdraw_amount", Store.money(u.balance),
                "bonus_amount", Store.money(u.bonusBalance), "card_amount", Store.money(u.cardBalance),
                "kll", kll, "kll_count", kll, "kll_news_id", st.notices.get(st.notices.size() - 1).getInt("media_id"),
                "overdueAmount", Store.money(overdue), "warnAmount", Store.money(warn),
                "push_message_count", st.unread(u), "coupon_count", coupons);
        for (String k : new String[]{"bank_card_code", "bank_name", "bank_img_url", "mobile", "balance", "name",
                "virtual_card_no", "xw_name", "xw_address"}) {
            home.put("borrower_" + k, u.info.optString("borrower_" + k));
        }
        for (int k = 1; k <= 5; k++) {
            home.put("risk" + k, u.info.optString("risk" + k, k == 1 ? u.riskType : ""));
        }
        return ok("", home);
    }

    // ---- lists ----

    /** The user's investments of a kind (null: both), newest first, with finished sales settled. */
    private List<JSONObject> investments(Store.User u, String kind) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (int n = st.investments.size() - 1; n >= 0; n--) {
            JSONObject i = st.investments.get(n);
            if (i.optInt("user_id") == u.id && (kind == null || kind.equals(i.optString("kind")))) {
                settle(i);
                rows.add(i);
            }
        }
        return rows;
    }

    /** Tabs: 0 all, 1 may be sold, 2 on sale, 3 sold, 5 finished, 6 overdue, 7 risk warning. */
    private JSONObject list(Store.User u, String kind, int tag, int page) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject i : investments(u, kind)) {
            int status = i.optInt("status"), ps = ps(i);
            boolean in = tag == 1 ? status == 1 && canSell(i) : tag == 2 ? status == 3 : tag == 3 ? status == 4
                    : tag == 5 ? status == 2 || status == 1 && ps == 9 : tag == 6 ? holding(i) && (ps == 6 || ps == 7)
                    : tag != 7 || holding(i) && ps == 8;
            if (in) {
                rows.add(debt(i) || tag == 3 ? debtRow(i) : row(i));
            }
        }
        return page(rows, page);
    }

    private JSONObject row(JSONObject i) throws Exception {
        JSONObject p = project(i);
        return obj("project_type", p.optInt("project_type", 1), "invest_id", String.valueOf(i.getInt("invest_id")),
                "project_name", name(i), "project_property", p.optInt("project_property"),
                "project_category", p.optInt("project_category"), "project_rate", p.optString("project_rate") + "%",
                "project_duration", duration(i), "invest_amount", Store.money(amount(i)) + "元",
                "invest_time", i.optString("invest_time"), "invest_result", result(i), "invest_action", action(i),
                "invest_no_exchange_amount", "0.00", "isDebt", debt(i) ? 1 : 0);
    }

    private JSONObject debtRow(JSONObject i) throws Exception {
        List<JSONObject> sales = sales(i);
        boolean sold = i.optInt("status") == 4 && !sales.isEmpty();
        return obj("project_name", name(i), "project_rate", project(i).optString("project_rate") + "%",
                "debt_amount", Store.money(sold ? amount(i).subtract(held(i)) : amount(i)) + "元", "debt_status", result(i),
                "debt_duration", duration(i), "debt_time", sold ? sales.get(sales.size() - 1).optString("create_time") : i.optString("invest_time"),
                "debt_action", action(i), "project_type", project(i).optInt("project_type", 1),
                "invest_id", i.getInt("invest_id"), "no_exchange_amount", "0.00");
    }

    /** Sales the user cancelled (撤单), of projects and bought debts alike. */
    private JSONObject cancelled(Store.User u, int page) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (int n = st.debts.size() - 1; n >= 0; n--) {
            JSONObject d = st.debts.get(n), i = st.investment(d.optInt("origin_invest_id"));
            if (d.optInt("seller_id") == u.id && d.optInt("debt_status") == 4 && i != null) {
                rows.add(obj("project_name", d.getString("debt_name"), "project_rate", d.optString("debt_rate") + "%",
                        "debt_amount", Store.money(dec(d.get("total"))) + "元", "debt_exchange_rate", d.getString("debt_convertrate"),
                        "debt_remain_amount", Store.money(dec(d.get("total")).subtract(dec(d.get("sold")))) + "元",
                        "project_type", project(i).optInt("project_type", 1), "project_property", project(i).optInt("project_property"),
                        "invest_id", i.getInt("invest_id"), "isDebt", debt(i) ? 1 : 0));
            }
        }
        return page(rows, page);
    }

    /** Overdue (project status 6, 7) or risk-warning (8) holdings; the overdue list adds its totals. */
    private JSONObject risky(Store.User u, boolean overdue, int page) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        BigDecimal principal = BigDecimal.ZERO, paid = BigDecimal.ZERO, unpaid = BigDecimal.ZERO, penalty = BigDecimal.ZERO;
        for (JSONObject i : investments(u, null)) {
            int ps = ps(i);
            if (!holding(i) || (overdue ? ps != 6 && ps != 7 : ps != 8)) {
                continue;
            }
            JSONObject row = row(i).put("invest_action", overdue ? ps == 7 ? 2 : 1 : -1);
            if (overdue) {
                BigDecimal[] o = overdue(i);
                principal = principal.add(held(i));
                paid = paid.add(o[1]);
                unpaid = unpaid.add(o[0].subtract(o[1]));
                penalty = penalty.add(o[2]);
                row.put("overdue_remain_amount", Store.money(o[0].subtract(o[1])) + "元");
            }
            rows.add(row);
        }
        JSONObject reply = page(rows, page).put("result_code", Store.OK);
        return !overdue ? reply : reply.put("result_object", obj("overdue_total_amount", Store.money(principal) + "元",
                "overdue_payment_amount", Store.money(paid), "overdue_unpayment_amount", Store.money(unpaid),
                "overdue_payment_penalty", Store.money(penalty)));
    }

    /** Instalments repaid ("1") or to be repaid ("0", raising projects included) of all paid holdings. */
    private JSONObject calendar(Store.User u, String state, int page) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        BigDecimal capital = BigDecimal.ZERO, interest = BigDecimal.ZERO;
        for (JSONObject i : investments(u, null)) {
            int status = i.optInt("status");
            for (JSONObject k : status == 0 || status == 5 ? new ArrayList<JSONObject>() : plan(i)) {
                if (state.equals(k.getString("repay_status"))) {
                    BigDecimal c = dec(k.get("repay_capital")), in = dec(k.get("repay_income"));
                    capital = capital.add(c);
                    interest = interest.add(in);
                    rows.add(obj("project_name", name(i), "repay_time", k.getString("repay_time"),
                            "principal", Store.money(c.add(in)), "capital", Store.money(c), "interest", Store.money(in)));
                }
            }
        }
        rows.sort((a, b) -> state.equals("1") ? b.optString("repay_time").compareTo(a.optString("repay_time"))
                : a.optString("repay_time").compareTo(b.optString("repay_time")));
        return page(rows, page).put("result_object", obj("total_count", rows.size() + "笔",
                "total_capital", Store.money(capital) + "元", "total_interest", Store.money(interest) + "元"));
    }

    // ---- one investment ----

    private JSONObject mine(Req r, String kind) throws Exception {
        Store.User u = r.user();
        JSONObject i = st.investment(r.id(0));
        if (i == null || i.optInt("user_id") != u.id || kind != null && !kind.equals(i.optString("kind"))) {
            throw new StubServer.Reply(Store.ERROR, "出借记录不存在");
        }
        settle(i);
        return i;
    }

    private JSONObject detail(Store.User u, JSONObject i) throws Exception {
        JSONObject p = project(i);
        int status = i.optInt("status"), ps = ps(i);
        boolean paid = status != 0 && status != 5, debt = debt(i);
        String contract = s.baseUrl() + "rest/my/invest/contract/" + i.getInt("invest_id") + "/";
        List<JSONObject> plan = plan(i), sales = sales(i);
        JSONObject active = active(i), bought = bought(i);
        JSONObject d = obj("project_notice", ps == 6 || ps == 7 ? "<p>借款人未按期还款，平台正在进行逾期处理。</p>"
                        : ps == 8 ? "<p>该项目存在风险预警，请关注平台后续公告。</p>" : "",
                "certify_url", paid ? contract + "certify" : "", "project_name", name(i),
                "project_rate", p.optString("project_rate") + "%", "project_duration", duration(i),
                "project_amount", Store.money(dec(p.get("total"))) + "元", "project_payment_opt", "按月付息，到期还本",
                "project_repay_way", "按月付息，到期还本", "project_repay_day", "每月" + start(i).getDayOfMonth() + "日",
                "invest_result", result(i), "invest_status", result(i), "invest_real_name", realName(u),
                "invest_id_type", "身份证", "invest_id_code", mask(u.idCode), "invest_time", i.optString("invest_time"),
                "invest_amount", Store.money(amount(i)) + "元",
                "invest_amount_info", i.optInt("coupon_id") == 0 ? "" : "（含优惠券抵扣）",
                "invest_exchange_amount", Store.money(held(i)) + "元", "invest_no_exchange_amount", "0.00元",
                "contract_flag", paid ? 3 : 0, "contract_info", debt ? "《债权转让协议》,《借款协议》" : "《借款协议》",
                "contract_url", contract + (debt ? "transfer" : "loan"), "origin_contract_url", contract + "loan",
                "pi_contract_info", debt || !paid ? "" : "《出借咨询与服务协议》", "pi_contract_url", contract + "service",
                "invest_expect_income", Store.money(sum(plan, "01234", "repay_income")) + "元",
                "debt_exchange_period", "持有期间可随时申请出让", "debt_warm_tip", "出让成功后，已出让部分的后续本息归受让人所有",
                "repay_list", new JSONArray(plan), "project_type", p.optInt("project_type", 1),
                "debt_id", active == null ? 0 : active.getInt("debt_id"),
                "debt_button_status", status == 1 ? canSell(i) ? 1 : 4 : status == 3 ? 2 : status == 4 ? 3 : 4);
        if (debt) {
            Store.User seller = bought == null ? null : user(bought.optInt("seller_id"));
            BigDecimal rate = bought == null ? BigDecimal.ZERO : dec(bought.optString("debt_convertrate"));
            d.put("real_name", seller == null ? "原出借人" : realName(seller)).put("id_type", "身份证")
                    .put("id_code", seller == null ? "" : mask(seller.idCode)).put("invest_bonus_amount", "0.00")
                    .put("invest_card_amount", "0.00").put("invest_remain_duration", remaining(i) + "个月")
                    .put("real_investamount", Store.money(i.has("real_amount") ? dec(i.get("real_amount"))
                            : amount(i).multiply(BigDecimal.ONE.subtract(rate.movePointLeft(2)))));
        }
        if (!sales.isEmpty()) {
            JSONArray list = new JSONArray();
            for (JSONObject sale : sales) {
                BigDecimal sold = dec(sale.get("sold"));
                list.put(obj("debt_id", sale.getInt("debt_id"), "debt_create_time", sale.optString("create_time"),
                        "debt_expect_income", Store.money(sum(plan, "0", "repay_income")) + "元",
                        "debt_invest_amount", Store.money(sold) + "元", "debt_invest_real_name", sold.signum() > 0 ? "受让人" : "暂无受让人",
                        "debt_remain_day", remainingDays(i) + "天", "debt_remain_amount", Store.money(held(i)) + "元",
                        "repay_list", new JSONArray(plan)));
            }
            d.put("debt_list", list);
        }
        if ((ps == 6 || ps == 7) && holding(i)) {
            BigDecimal[] o = overdue(i);
            BigDecimal capital = sum(plan, "3", "repay_capital");
            d.put("overdue_title", "逾期信息").put("overdue_amount_detail", "逾期待还" + Store.money(o[0].subtract(o[1]))
                    + "元，罚息" + Store.money(o[2]) + "元").put("overdue_list", new JSONArray().put(obj("until_date", LocalDate.now().toString(),
                    "overdue_interest", Store.money(o[0].subtract(capital).subtract(o[1])), "overdue_capital", Store.money(capital),
                    "overdue_total", Store.money(o[0].subtract(o[1]).add(o[2])))));
        }
        return ok("", d);
    }

    private JSONObject delete(JSONObject i) {
        if (i.optInt("status") != 5) {
            return fail(Store.ERROR, "该记录不可删除");
        }
        st.investments.remove(i);
        return ok("删除成功");
    }

    private byte[] contract(Req r) throws Exception {
        JSONObject i = mine(r, null);
        for (int k = 0; k < CONTRACTS.length && i.optInt("status") != 0 && i.optInt("status") != 5; k += 2) {
            if (CONTRACTS[k].equals(r.groups[1])) {
                return InfoRoutes.pdf(CONTRACTS[k + 1], "Lender: " + r.user().phone, "Investment: " + i.getInt("invest_id"),
                        "Amount: " + amount(i).toPlainString() + " CNY", "Date: " + i.optString("invest_time"));
            }
        }
        throw new StubServer.Reply(Store.ERROR, "合同不存在");
    }

    // ---- selling a holding and cancelling the sale ----

    private JSONObject sellable(JSONObject i) throws Exception {
        if (i.optInt("status") != 1 || !canSell(i)) {
            throw new StubServer.Reply(Store.ERROR, "该笔出借当前不可出让");
        }
        return i;
    }

    /** The price asked for the whole holding: from 90% of it up to all of it. */
    private BigDecimal price(JSONObject i, String text) throws Exception {
        BigDecimal held = held(i), min = held.multiply(MIN_PRICE).setScale(2, RoundingMode.UP), price = Req.amount(text);
        if (price == null || price.compareTo(min) < 0 || price.compareTo(held) > 0) {
            throw new StubServer.Reply(Store.ERROR, "出让金额需在" + Store.money(min) + "元至" + Store.money(held) + "元之间");
        }
        return price;
    }

    /** What the sale screens show for selling the holding at a price (null: at full price). */
    private JSONObject terms(JSONObject i, BigDecimal price) throws Exception {
        BigDecimal held = held(i), min = held.multiply(MIN_PRICE).setScale(2, RoundingMode.UP);
        price = price == null ? held : price;
        BigDecimal fee = price.multiply(FEE).setScale(2, RoundingMode.HALF_UP);
        boolean cut = price.compareTo(held) < 0;
        return obj("project_name", name(i), "amount", Store.money(held), "exchange_amount", Store.money(held),
                "original_debt_convert", cut ? Store.money(held) : "", "original_debt_convertrate", cut ? "0.00%" : "",
                "debt_convert", Store.money(price), "debt_convertrate", discount(held, price),
                "debt_income", Store.money(price.subtract(fee)), "no_exchange_amount", "0.00", "rate", rate(i) + "%",
                "remain_duration", remaining(i) + "个月", "remain_interest", Store.money(sum(plan(i), "034", "repay_income")),
                "exchange_fee", Store.money(fee) + "元", "value_date", start(i).toString(), "exchange_way", cut ? "折价出让" : "原价出让",
                "debt_cancel_fee", Store.money(held.multiply(CANCEL_FEE).setScale(2, RoundingMode.HALF_UP)) + "元",
                "debt_range", Store.money(min) + " ~ " + Store.money(held), "debt_min_amount", Store.money(min),
                "debt_confirm_warn", "<p>您将以" + Store.money(price) + "元出让本金" + Store.money(held) + "元的债权，折让率"
                        + discount(held, price) + "，出让手续费" + Store.money(fee) + "元。</p>",
                "debt_confirm_warn_again", cut ? "折价出让需验证登录密码，请输入登录密码" : "");
    }

    /** Lists the holding for sale in Store.debts; a discount needs the quoted price, the SMS code and the login password. */
    private JSONObject sell(Req r, JSONObject i) throws Exception {
        sellable(i);
        Store.User u = r.user();
        BigDecimal held = held(i), price = Req.amount(r.p("sale_price"));
        if (price == null) {
            return fail(Store.ERROR, "出让价格有误");
        }
        if (price.compareTo(held) != 0) {
            if (!i.has("quote") || price.compareTo(new BigDecimal(i.getString("quote"))) != 0) {
                return fail(Store.ERROR, "出让价格已变化，请重新确认");
            }
            if (!u.password.equals(r.rsa("password"))) {
                return fail(Store.ERROR, "登录密码错误");
            }
            if (!st.checkSms(u.phone, r.p("sms_code"))) {
                return fail(Store.ERROR, "短信验证码错误");
            }
        }
        i.remove("quote");
        JSONObject p = project(i);
        int id = st.nextId();
        st.debts.add(obj("debt_id", id, "project_id", p.getInt("id"), "origin_invest_id", i.getInt("invest_id"), "seller_id", u.id,
                "debt_name", p.getString("project_name") + "-转" + id, "project_guarantee", p.optString("project_guarantee"),
                "debt_rate", p.getString("project_rate"), "debt_duration", remainingDays(i) + "天",
                "debt_convert", Store.money(held.subtract(price)) + "元", "debt_convertrate", discount(held, price),
                "project_credit_level", p.optDouble("project_credit_level", 3), "debt_status", 1,
                "total", held, "sold", BigDecimal.ZERO, "price", price, "create_time", Store.now()));
        i.put("status", 3);
        return ok("出让申请已提交，" + Store.money(held) + "元债权已挂牌出让");
    }

    /** The terms of cancelling the sale (GET), or the cancellation with its fee taken from the balance (POST). */
    private JSONObject cancel(Store.User u, JSONObject i, boolean now) throws Exception {
        JSONObject sale = active(i);
        if (i.optInt("status") != 3 || sale == null) {
            return fail(Store.ERROR, "该笔出让已结束，无法撤单");
        }
        BigDecimal left = dec(sale.get("total")).subtract(dec(sale.get("sold")));
        BigDecimal fee = left.multiply(CANCEL_FEE).setScale(2, RoundingMode.HALF_UP);
        boolean enough = u.balance.compareTo(fee) >= 0;
        if (!now) {
            return (enough ? ok("") : fail(INSUFFICIENT_BALANCE, "可用余额不足，请先充值")).put("result_object", obj(
                    "amount", Store.money(held(i)), "exchange_amount", Store.money(left), "balance", Store.money(u.balance),
                    "remain_duration", remaining(i) + "个月", "remain_interest", Store.money(sum(plan(i), "034", "repay_income")),
                    "debt_cancel_fee", Store.money(fee) + "元", "amount_desc", "撤单将从可用余额中扣除挂牌服务费" + Store.money(fee) + "元"));
        }
        if (!enough) {
            return fail(Store.ERROR, "可用余额不足，无法撤单");
        }
        if (fee.signum() > 0) {
            st.move(u, fee.negate(), "撤单手续费", String.valueOf(i.getInt("invest_id")));
        }
        sale.put("debt_status", 4).put("cancel_time", Store.now());
        i.put("status", held(i).signum() > 0 ? 1 : 4);
        return ok("撤单成功");
    }

    // ---- state of an investment ----

    static BigDecimal dec(Object value) {
        BigDecimal d = Req.amount(String.valueOf(value).replaceAll("[元%]", ""));
        return d == null ? BigDecimal.ZERO : d;
    }

    private static BigDecimal amount(JSONObject i) throws Exception {
        return dec(i.get("amount"));
    }

    private static String discount(BigDecimal held, BigDecimal price) {
        return held.subtract(price).multiply(new BigDecimal(100)).divide(held, 2, RoundingMode.HALF_UP) + "%";
    }

    private static boolean debt(JSONObject i) {
        return "debt".equals(i.optString("kind"));
    }

    private JSONObject project(JSONObject i) {
        return st.project(i.optInt("project_id"));
    }

    private int ps(JSONObject i) {
        return project(i).optInt("project_status");
    }

    private BigDecimal rate(JSONObject i) {
        return dec(project(i).optString("project_rate"));
    }

    /** Paid and not yet repaid or sold: held in full (1) or on sale (3). */
    private static boolean holding(JSONObject i) {
        return i.optInt("status") == 1 || i.optInt("status") == 3;
    }

    /** The listing of Store.debts that a debt investment bought. */
    private JSONObject bought(JSONObject i) {
        for (JSONObject d : st.debts) {
            if (debt(i) && d.optInt("debt_id") == i.optInt("debt_id")) {
                return d;
            }
        }
        return null;
    }

    /** The investment's own listings for sale, oldest first. */
    private List<JSONObject> sales(JSONObject i) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject d : st.debts) {
            if (d.has("seller_id") && d.optInt("origin_invest_id") == i.optInt("invest_id")) {
                rows.add(d);
            }
        }
        return rows;
    }

    private JSONObject active(JSONObject i) {
        JSONObject found = null;
        for (JSONObject d : sales(i)) {
            found = d.optInt("debt_status") == 1 ? d : found;
        }
        return found;
    }

    /** Principal still held: the amount less what buyers took of its listings. */
    private BigDecimal held(JSONObject i) throws Exception {
        BigDecimal held = amount(i);
        for (JSONObject d : sales(i)) {
            held = held.subtract(dec(d.get("sold")));
        }
        return held;
    }

    /** A sale that buyers took in full ends: the holding is sold (4), or held again when some is left. */
    private void settle(JSONObject i) throws Exception {
        JSONObject sale = active(i);
        if (i.optInt("status") == 3 && (sale == null || dec(sale.get("sold")).compareTo(dec(sale.get("total"))) >= 0)) {
            if (sale != null) {
                sale.put("debt_status", 3);
            }
            i.put("status", held(i).signum() > 0 ? 1 : 4);
        }
    }

    /** invest_action (projects) or debt_action (debts) of the row, by the status and the project's status. */
    private int action(JSONObject i) throws Exception {
        boolean debt = debt(i);
        int status = i.optInt("status");
        if (status == 3 && held(i).compareTo(amount(i)) < 0) {
            return debt ? 8 : 10;
        }
        if (status != 1) {
            return (debt ? new int[]{1, 0, 12, 7, 9, 3} : new int[]{1, 0, 14, 9, 11, 5})[status];
        }
        switch (ps(i)) {
            case 3:
                return debt ? 5 : 3;
            case 5:
                return debt ? 5 : 7;
            case 6:
                return debt ? 11 : 13;
            case 7:
                return debt ? 15 : 17;
            case 8:
                return -1;
            case 9:
                return debt ? 12 : 14;
            case 14:
                return -2;
            default:
                return debt ? 5 : 2;
        }
    }

    /** A held project may be sold once financed (status 5); a bought debt while its project repays normally. */
    private boolean canSell(JSONObject i) throws Exception {
        return i.optInt("status") == 1 && action(i) == (debt(i) ? 5 : 7);
    }

    private String result(JSONObject i) {
        int status = i.optInt("status"), ps = ps(i);
        return status != 1 ? RESULT[status] : ps == 6 || ps == 7 ? "逾期处理" : ps == 8 ? "风险预警" : ps == 9 ? "项目完成"
                : ps == 14 ? "展期中" : ps == 3 ? "融资复核" : ps == 5 ? "还款中" : debt(i) ? "受让成功" : "出借成功";
    }

    private String name(JSONObject i) {
        JSONObject d = bought(i);
        return d == null ? project(i).optString("project_name") : d.optString("debt_name");
    }

    private String duration(JSONObject i) {
        JSONObject d = bought(i);
        return d == null ? project(i).optString("project_duration") : d.optString("debt_duration");
    }

    private static LocalDate start(JSONObject i) {
        return LocalDate.parse(i.optString("invest_time").substring(0, 10));
    }

    private int months(JSONObject i) {
        String text = duration(i);
        int n = Integer.parseInt("0" + text.replaceAll("\\D", ""));
        return text.contains("天") ? Math.max(1, (n + 29) / 30) : n;
    }

    private int remaining(JSONObject i) {
        LocalDate today = LocalDate.now(), start = start(i);
        int n = 0;
        for (int k = 1; k <= months(i); k++) {
            n += start.plusMonths(k).isAfter(today) ? 1 : 0;
        }
        return n;
    }

    private long remainingDays(JSONObject i) {
        return Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), start(i).plusMonths(months(i))));
    }

    /**
     * Monthly interest, the capital with the last instalment, from the invest date. repay_status: "0" to be repaid,
     * "1" repaid, "2" void (sold or cancelled), "3" overdue (project status 6, 7), "4" extended (project status 14).
     */
    private List<JSONObject> plan(JSONObject i) throws Exception {
        int status = i.optInt("status"), ps = ps(i), n = months(i);
        BigDecimal principal = status == 4 ? amount(i) : held(i);
        BigDecimal monthly = principal.multiply(rate(i)).divide(new BigDecimal(1200), 2, RoundingMode.DOWN);
        LocalDate start = start(i), today = LocalDate.now();
        List<JSONObject> rows = new ArrayList<>();
        for (int k = 1; k <= n; k++) {
            LocalDate day = start.plusMonths(k);
            boolean due = !day.isAfter(today);
            String state = status == 2 ? "1" : status >= 4 ? "2" : status == 0 ? "0" : !due ? ps == 14 ? "4" : "0"
                    : ps == 6 || ps == 7 ? "3" : "1";
            rows.add(obj("repay_time", day.toString(), "repay_capital", Store.money(k == n ? principal : BigDecimal.ZERO),
                    "repay_income", Store.money(monthly), "repay_status", state));
        }
        return rows;
    }

    private static BigDecimal sum(List<JSONObject> plan, String states, String key) throws Exception {
        BigDecimal sum = BigDecimal.ZERO;
        for (JSONObject k : plan) {
            sum = states.contains(k.getString("repay_status")) ? sum.add(dec(k.get(key))) : sum;
        }
        return sum;
    }

    /**
     * {due, repaid, penalty} of an overdue holding: the instalments past due; when the project repaid a part
     * (status 7) their interest is repaid; a penalty of 0.05% a day on what is unpaid since the first one.
     */
    private BigDecimal[] overdue(JSONObject i) throws Exception {
        List<JSONObject> plan = plan(i);
        BigDecimal due = sum(plan, "3", "repay_capital").add(sum(plan, "3", "repay_income"));
        BigDecimal paid = ps(i) == 7 ? sum(plan, "3", "repay_income") : BigDecimal.ZERO;
        long days = 0;
        for (JSONObject k : plan) {
            if ("3".equals(k.getString("repay_status"))) {
                days = Math.max(days, ChronoUnit.DAYS.between(LocalDate.parse(k.getString("repay_time")), LocalDate.now()));
            }
        }
        BigDecimal penalty = due.subtract(paid).multiply(new BigDecimal("0.0005")).multiply(new BigDecimal(days));
        return new BigDecimal[]{due, paid, penalty.setScale(2, RoundingMode.HALF_UP)};
    }

    private Store.User user(int id) {
        for (Store.User u : st.users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    private static String realName(Store.User u) {
        return u.realName.isEmpty() ? u.phone.substring(0, 3) + "****" + u.phone.substring(7) : u.realName;
    }

    private static String mask(String code) {
        return code.length() < 8 ? code : code.substring(0, 4) + "**********" + code.substring(code.length() - 4);
    }
}
