/*
 * Static blocking wrappers over the debt-transfer endpoints. GETs fetch the market page, a debt's
 * detail, its invest check and its estimates, and POSTs under rest/my confirm, preview and pay.
 * Each returns the raw body for the caller to parse, and HttpHelper adds v and token.
 */
package com.evvolin.api;

import com.evvolin.base.HttpHelper;

import java.io.IOException;

import okhttp3.FormBody;

/**
 * Debt transfers: the market list, one debt, buying it and paying for it. Each call blocks and
 * returns the body text.
 */
public class DebtApi extends HttpHelper {

    public static String fetchDebts(int page) throws IOException {
        return get("rest/debts?page_num=" + page);
    }

    public static String fetchDebtDetail(int debtId) throws IOException {
        return get("rest/debts/" + debtId);
    }

    public static String fetchInvestCheck(int debtId) throws IOException {
        return get("rest/debts/" + debtId + "/investCheck");
    }

    public static String fetchEstimate(int debtId) throws IOException {
        return get("rest/debts/" + debtId + "/estimate");
    }

    /** amount 为输入框文本（可含千分位） */
    public static String fetchEstimateByAmount(String amount, int debtId) throws IOException {
        // amount goes into the query exactly as given, so get joins the rest with '&': debt 7 and
        // "1,000" give rest/debts/7/estimate?invest_amount=1,000&v=...&token=....
        return get("rest/debts/" + debtId + "/estimate?invest_amount=" + amount);
    }

    public static String confirmInvest(String amount, int debtId, int isConversion) throws IOException {
        // isConversion is sent as decimal text, e.g. 1 as "1"; post then adds token and v to this
        // same form.
        return post("rest/my/debts/" + debtId + "/confirm", new FormBody.Builder()
                .add("invest_amount", amount).add("isConversion", String.valueOf(isConversion)));
    }

    public static String fetchPreview(String investId) throws IOException {
        return post("rest/my/debts/" + investId + "/preview", new FormBody.Builder());
    }

    public static String payDebt(String investId) throws IOException {
        return post("rest/my/debts/" + investId + "/pay", new FormBody.Builder());
    }
}
