/*
 * Builds blocking HTTP requests to endpoints under rest/my and rest/provinceAndCity. They cover
 * paged coupon, interest, cash-flow, withdraw and charge records, the withdraw and charge screens,
 * bank and region lists, an ID-card photo upload and a prepaid-card charge. Every URL is assembled
 * from the static BASE_URL, versionName and token as they stand at call time, so a token changed
 * elsewhere is picked up by the next call and has to be set before any method that sends it. Reads
 * go through the inherited execute and form posts through the inherited client. Both paths share
 * one status check, and all but one method hand the body back as text.
 */
package com.evvolin.api;

import static com.evvolin.util.AppUtils.BASE_URL;
import static com.evvolin.util.AppUtils.versionName;
import static com.evvolin.util.AppUtils.token;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import com.evvolin.base.HttpHelper;
import com.evvolin.util.AppUtils;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

/**
 * Static wrappers over the capital endpoints under BASE_URL. Each call blocks until the reply
 * arrives. A reply that fails the isSuccessful() check becomes an IOException whose message carries the
 * reply's string form. Otherwise the raw reply text is returned unparsed, and callers do the
 * parsing.
 *
 * Same pattern as ProjectApi: query-only requests use the inherited execute, requests with a body
 * use client, and any response failing isSuccessful() becomes an IOException.
 */
public class CapitalApi extends HttpHelper {
  /**
   * Query values are appended in a fixed order after v and token. For example, pageNum 2 and
   * couponType 1 produce BASE_URL + "rest/my/capital/coupons?v=" + versionName + "&token=" + token
   * + "&page_num=2&coupon_type=1". Neither number is range-checked, so 0 or a negative page goes
   * out unchanged.
   */
  public static String fetchCoupons(int pageNum, int couponType) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/capital/coupons?v=" + versionName
                                   + "&token=" + token + "&page_num=" + pageNum
                                   + "&coupon_type=" + couponType).build();
    Response response = execute(request);
    // Closing before the throw releases the unread body and its connection. The message is built
    // from Response.toString, which includes the status code and message.
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    // string() reads the whole body into memory, decodes it by its charset and closes it, which is
    // why the success path needs no explicit close.
    return response.body().string();
  }

  /**
   * Takes no paging and sends only v and token, so every call asks for the same resource for the
   * current token.
   */
  public static String fetchCouponShare() throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/capital/coupons/share?v=" + versionName
                                   + "&token=" + token).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * investId is a String placed in the query as given: pageNum 1 and investId "88" end the URL
   * with "&page_num=1&invest_id=88".
   */
  public static String fetchProjectCoupons(int pageNum, String investId) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/capital/coupons/project?v=" + versionName
                                   + "&token=" + token + "&page_num=" + pageNum
                                   + "&invest_id=" + investId).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * Same shape as the single-page readers after it: the one int parameter becomes page_num after v
   * and token, and the reply text is returned for the caller to parse.
   */
  public static String fetchDailyInterest(int pageNum) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/capital/dailyInterest?v=" + versionName
                                   + "&token=" + token + "&page_num=" + pageNum).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * Cash flow is read from the flow/new path; the page number is the only variable part of the
   * URL.
   */
  public static String fetchCashFlow(int pageNum) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/capital/flow/new?v=" + versionName
                                   + "&token=" + token + "&page_num=" + pageNum).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * Withdraw records and charge records use sibling paths under rest/my/capital and differ only in
   * that last segment.
   */
  public static String fetchWithdrawRecords(int pageNum) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/capital/withdrawRecords?v=" + versionName
                                   + "&token=" + token + "&page_num=" + pageNum).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  public static String fetchChargeRecords(int pageNum) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/capital/chargeRecords?v=" + versionName
                                   + "&token=" + token + "&page_num=" + pageNum).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * This and fetchWithdrawCalc live under rest/my/xw instead of rest/my/capital, with the same
   * v-then-token query order.
   */
  public static String fetchWithdraw() throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/xw/withdraw?v=" + versionName + "&token="
                                   + token).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * The amount stays a String and is copied into withdraw_amount character for character, so
   * "100.50" is sent as written; no number parsing or rounding happens here.
   */
  public static String fetchWithdrawCalc(String withdrawAmount) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/xw/withdrawCal?v=" + versionName + "&token="
                                   + token + "&withdraw_amount=" + withdrawAmount).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * Unlike the query-string calls, this one sends its fields in a form built with FormBody and runs
   * through client rather than execute. The photo strings therefore need no URL escaping.
   */
  public static String uploadIdCardPhoto(String cardPros, String cardCons) throws IOException {
    FormBody body = new FormBody.Builder().add("token", token)
                              .add("card_pros", cardPros)
                              .add("card_cons", cardCons)
                              .add("v", versionName)
                              .build();
    Request request = new Request.Builder().url(BASE_URL + "rest/my/info/idCardPhoto")
                                                .post(body)
                                                .build();
    // Posts go straight through client; newCall(...).execute() blocks the calling thread until the
    // reply arrives.
    Response response = client.newCall(request).execute();
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * onOrder goes into on_order unchanged after v and token, so the reply depends only on that
   * value and the current token.
   */
  public static String fetchChargeStatus(String onOrder) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/chargestatus?v=" + versionName
                                   + "&token=" + token + "&on_order=" + onOrder).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  public static String fetchInvestStatus(String investId) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/investstatus?v=" + versionName + "&token="
                                   + token + "&invest_id=" + investId).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * id goes into the path, not the form: id 7 posts to BASE_URL + "rest/my/7/addBankInfo", while
   * the address, city and province travel as form fields next to token and v.
   */
  public static String addBankInfo(int id,
                                   String bankAddress,
                                   String bankCity,
                                   String bankProv) throws IOException {
    FormBody body = new FormBody.Builder().add("token", token)
                              .add("bank_address", bankAddress)
                              .add("bank_city", bankCity)
                              .add("bank_prov", bankProv)
                              .add("v", versionName)
                              .build();
    // The id is turned into text by string concatenation, so any int, including 0 or a negative
    // one, becomes a path segment as is.
    Request request = new Request.Builder().url(BASE_URL + "rest/my/" + id + "/addBankInfo")
                                                .post(body)
                                                .build();
    Response response = client.newCall(request).execute();
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * fetchLlBankList and fetchBankList differ only in their path segment; both take no arguments
   * and send v and token.
   */
  public static String fetchLlBankList() throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/llBankList?v=" + versionName + "&token="
                                   + token).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  public static String fetchBankList() throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/bankList?v=" + versionName + "&token="
                                   + token).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * The only request in this class that sends no token, just v, so its URL does not depend on
   * whether a token has been set.
   */
  public static String fetchProvinceAndCity() throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/provinceAndCity?v=" + versionName).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

    /** xw充值页面 */
    public static String getXwCharge() throws IOException {
        // Here and in the next three methods the query order is token then v, the reverse of the
        // methods above; the values sent are the same.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/charge?token=" + AppUtils.token+"&v=" + AppUtils.versionName)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** 汇款信息 */
    public static String getCapitalRemit() throws IOException {
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/capital/remit?token=" + AppUtils.token+"&v="+ AppUtils.versionName)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }


    /** 充值点卡页面 */
    public static String getChargeCard() throws IOException {
        // Like getXwCharge and getCapitalRemit, this takes nothing and returns the page text for
        // the current token.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/capital/chargeCard?token=" + AppUtils.token+"&v="+ AppUtils.versionName)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** 点卡校验码验证图 */
    public static InputStream getChargeCardVerifyImage() throws IOException {
        // Uses the same status check as the text calls, so a failing status still closes the
        // Response and throws before any stream is handed out. Closing the returned stream closes
        // the body and frees the connection.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/capital/chargeCard/verifyImage?token=" + AppUtils.token+"&v="+ AppUtils.versionName)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            // Unlike every other call here, the body is returned as an unread stream from body(), so
            // reading it is left to the caller.
            return httpResponse.body().byteStream();
        }
    }

    /** 点卡充值 */
    public static String submitChargeCard(String cardNum, String verifyCode) throws IOException {
        // The card number is sent under the form name key, together with verify_code, token and v;
        // the builder is held in a variable and built on the next line.
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("key", cardNum)
                .add("verify_code", verifyCode)
                .add("v", AppUtils.versionName);
        FormBody body = bodyPost.build();
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/capital/chargeCard")
                .post(body)
                .build();
        Log.e("Registerrequest",httpRequest.toString());
        Response httpResponse = client.newCall(httpRequest).execute();
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }
}
