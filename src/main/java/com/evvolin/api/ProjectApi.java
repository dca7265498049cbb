/*
 * Wraps the project listing, detail and investment endpoints under AppUtils.BASE_URL as static
 * calls that hand back raw response text for the caller to parse. Calls without a body are GETs,
 * since Request.Builder defaults to GET, and their parameters are concatenated straight into the
 * query string. Calls that send a form body POST it with token and v as fields. The class keeps no
 * state of its own: AppUtils.token and AppUtils.versionName are read at each call, so a request
 * carries whatever values those shared fields hold at that moment. Only confirmInvest transforms a
 * value before sending it.
 */
package com.evvolin.api;

import com.evvolin.base.HttpHelper;
import com.evvolin.util.AppUtils;
import com.evvolin.util.RsaUtils;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

/**
 * Each method here builds one request, runs it and returns the body text. Any response for which
 * isSuccessful() is false becomes an IOException whose message carries the response, so callers only ever get
 * the body of a response that passed isSuccessful().
 */
public class ProjectApi extends HttpHelper {
    /**
     * Only v is sent, with no token, so this list does not depend on AppUtils.token.
     */
    public static String getRecentProjects() throws IOException {
        // No method is set, so this is a GET; the version is the only query parameter.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/recentProjects?v=" + AppUtils.versionName)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            // Closing before the throw releases the connection, because the caller never receives
            // this Response. The message is built from Response.toString, so it includes the
            // status code and URL.
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            // ResponseBody.string reads the whole body into memory and closes it, so the body can
            // be consumed only this once.
            return httpResponse.body().string();
        }
    }

    /** 标的列表 */
    public static String getProjects(int pageNum) throws IOException {
        // For pageNum 2 the path becomes rest/projects?page_num=2&v= followed by the version. No
        // token is added, so paging works the same whether or not a user is logged in.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/projects?page_num=" + pageNum+"&v=" + AppUtils.versionName)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** 标的详细信息 */
    public static String getProjectDetail(int projectId, int fromDebt) throws IOException {
        // For projectId 7 and fromDebt 1 the URL is rest/projects/7?v=…&token=…&fromdebt=1. A null
        // AppUtils.token is concatenated as the literal text null, not omitted.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/projects/" + projectId + "?" + "v=" + AppUtils.versionName+"&token=" + AppUtils.token+"&fromdebt="+fromDebt
                     )
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** 标的信息 */
    public static String getProjectInfo(String projectId) throws IOException {
        // Unlike the int overloads around it, projectId is a String here and is inserted into the
        // path exactly as passed.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/projects/" + projectId + "/info?v=" + AppUtils.versionName+"&token=" + AppUtils.token)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** 标的融资报告 */
    public static String getFinancedReport(int projectId) throws IOException {
        // The path and query follow the same pattern as getProjectRank, with only the last path
        // segment differing.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/projects/" + projectId + "/financedReport?v=" + AppUtils.versionName+"&token=" + AppUtils.token)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }
    /** 标的排行 */
    public static String getProjectRank(int projectId) throws IOException {
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/projects/" + projectId + "/rank?v=" + AppUtils.versionName+"&token=" + AppUtils.token)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** 标的投资记录(分页) */
    public static String getProjectOfcsPage(int pageNum, int projectId) throws IOException {
        // The arguments arrive as (pageNum, projectId) but appear in the URL in the opposite
        // order, so call sites must not swap them. This listing, like getOtherProjects, sends no
        // token.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/projects/" + projectId + "/ofcs?v=" + AppUtils.versionName+"&page_num=" + pageNum)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    public static String getOtherProjects(int pageNum, int projectId) throws IOException {
        // This request is identical to getProjectOfcsPage except for the otherProjects segment,
        // and it also sends no token.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/projects/" + projectId + "/otherProjects?v=" + AppUtils.versionName+"&page_num=" + pageNum)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** 标的投资检查 */
    public static String checkInvest(int projectId) throws IOException {
        // The response text is returned as-is. Whether the user may invest has to be read from the
        // body, because only the HTTP status is checked here.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/projects/" + projectId + "/investCheck?v=" + AppUtils.versionName+"&token=" + AppUtils.token)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** 标的投资的预计收益 */
    public static String getEstimate(int projectId) throws IOException {
        // This uses the same endpoint as getEstimateByAmount, just without invest_amount.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/projects/" + projectId + "/estimate?v=" + AppUtils.versionName+"&token=" + AppUtils.token)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    public static String getEstimateByAmount(String investAmount, int projectId) throws IOException {
        // investAmount is appended without conversion, so "1000" yields …&invest_amount=1000 at
        // the end of the estimate URL.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/projects/" + projectId + "/estimate?v=" + AppUtils.versionName+"&token=" + AppUtils.token + "&invest_amount="+investAmount)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }


    /** 确认投资, 投资金额以RSA公钥加密后提交 */
    public static String confirmInvest(String investAmount, int projectId
            , String ofcId, int isOverload) throws IOException {
        // If parsing the key or encrypting throws, the catch only prints the trace. Execution then
        // continues, and this initial value is what gets posted as invest_amount.
        String investAmountEncrypted = "";
        try {
            // This public key text is repeated in AccountApi.chargeXw and withdrawXw. A key
            // change has to be made in all three places, or amounts will be encrypted under
            // different keys.
            investAmountEncrypted = RsaUtils.encryptWithPublicKey(investAmount,
                    RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB"));
        } catch (Exception e) {
            // The exception is swallowed here, so confirmInvest still sends the request instead of
            // failing.
            e.printStackTrace();
        }

        String projectIdStr = "";
        // A projectId of 0 leaves the segment empty: 42 gives rest/my/projects/42/confirm, while 0
        // gives rest/my/projects//confirm.
        if (projectId != 0) {
            projectIdStr = String.valueOf(projectId);
        }
        // OkHttp's FormBody.Builder.add rejects null names and values. A null ofcId or
        // AppUtils.token therefore throws here, before anything is sent. isOverload travels as its
        // decimal text, e.g. "1".
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("invest_amount", investAmountEncrypted)
                .add("ofc_id", ofcId)
                .add("isOverload", String.valueOf(isOverload))
                .add("token", AppUtils.token) // 用户token
                .add("v", AppUtils.versionName)
                ;

        FormBody body = bodyPost.build();
        // The project id is carried only in the path. The form body holds the encrypted amount,
        // ofc_id and the flags.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/projects/" + projectIdStr + "/confirm")
                .post(body)
                .build();
        // Requests with a body go through client rather than the inherited execute used by the
        // query-only calls above.
        Response httpResponse = client.newCall(httpRequest).execute();
        // The failure handling matches the GET calls, so a non-success status on confirmation
        // reaches the caller as an IOException, not as a body.
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** 预览投资 */
    public static String getInvestPreview(String projectId, int couponId) throws IOException {
        // couponId is always sent, so a caller passing 0 posts coupon_id=0 rather than leaving the
        // field out.
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("coupon_id", String.valueOf(couponId))
                .add("token", AppUtils.token) // 用户token
                .add("v", AppUtils.versionName);
        FormBody body = bodyPost.build();
        // The project id goes only into the path. payInvest builds the same body and differs only
        // in the final segment, pay instead of preview.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/projects/" + projectId + "/preview")
                .post(body)
                .build();

        Response httpResponse = client.newCall(httpRequest).execute();
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** 投资支付 */
    public static String payInvest(String projectId, int couponId) throws IOException {
        // The fields match getInvestPreview exactly, so the same projectId and couponId pair can
        // be previewed first and then paid.
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("coupon_id", String.valueOf(couponId))
                .add("token", AppUtils.token) // 用户token
                .add("v", AppUtils.versionName);
        FormBody body = bodyPost.build();
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/projects/" + projectId + "/pay")
                .post(body)
                .build();

        Response httpResponse = client.newCall(httpRequest).execute();
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** 提交投资的 ofc_id */
    public static String setInvestOfc(String investId, String ofcId) throws IOException {
        // investId is the path segment, and ofcId is what is posted as ofc_id.
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("ofc_id", ofcId)
                .add("token", AppUtils.token) // 用户token
                .add("v", AppUtils.versionName);
        FormBody body = bodyPost.build();
        // The path is built from investId, so the segment here identifies an investment, not a
        // project id as in the calls above.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/projects/" + investId + "/ofcs")
                .post(body)
                .build();
        Response httpResponse = client.newCall(httpRequest).execute();
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** 校验银行卡号 */
    public static String checkBankCardCode(String bankCardCode, String onOrder) throws IOException {
        // on_order is passed through as the caller's string, unlike the int flags elsewhere that
        // are converted with String.valueOf.
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("bank_card_code", bankCardCode)
                .add("on_order", onOrder)
                .add("token", AppUtils.token) // 用户token
                .add("v", AppUtils.versionName);
        FormBody body = bodyPost.build();
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/checkCardCode")
                .post(body)
                .build();
        Response httpResponse = client.newCall(httpRequest).execute();
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }
    /** 保存投资人选择的地址 */
    public static String saveInvestAddress(String investId, int addressId, String memo, int isGoods) throws IOException {
        // memo and investId go in as given, and null for either throws in add. addressId and
        // isGoods are sent as their decimal text.
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("invest_id", investId)
                .add("address_id", String.valueOf(addressId))
                .add("memo", memo)
                .add("isGoods", String.valueOf(isGoods))
                .add("token", AppUtils.token) // 用户token
                .add("v", AppUtils.versionName);
        FormBody body = bodyPost.build();
        // This endpoint sits outside rest/my, so the user is identified only by the token field in
        // the body.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/investAddress")
                .post(body)
                .build();

        Response httpResponse = client.newCall(httpRequest).execute();
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** 投资成功确认 */
    public static String confirmInvestSuccess(String investId) throws IOException {
        // investId is sent both as the invest_id field and, below, as the path segment, so both
        // carry the same value.
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("invest_id", investId)
                .add("token", AppUtils.token) // 用户token
                .add("v", AppUtils.versionName);
        FormBody body = bodyPost.build();
        // For investId "88" the request posts to rest/my/projects/88/success with invest_id=88 in
        // the body.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/projects/" + investId + "/success")
                .post(body)
                .build();

        Response httpResponse = client.newCall(httpRequest).execute();
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

}
