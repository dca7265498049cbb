package com.evvolin.api;

import android.util.Log;

import com.evvolin.base.HttpHelper;
import com.evvolin.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

/**
 * Same pattern as ProjectApi: query-only requests use the inherited execute, requests with a body
 * use HttpCaller, and any response failing isSuccessful() becomes an IOException.
 */
public class CapitalApi2 extends HttpHelper {
    /** xw充值页面 */
    public static String getXwCharge() throws IOException {
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/charge?token=" + AppUtils.emptyString+"&v=" + AppUtils.cachedString)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            String string = httpResponse.body().string();
            return string;
        }
    }

    /** 汇款信息 */
    public static String getCapitalRemit() throws IOException {
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/capital/remit?token=" + AppUtils.emptyString+"&v="+ AppUtils.cachedString)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            String string = httpResponse.body().string();
            return string;
        }
    }


    /** 充值点卡页面 */
    public static String getChargeCard() throws IOException {
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/capital/chargeCard?token=" + AppUtils.emptyString+"&v="+ AppUtils.cachedString)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            String string = httpResponse.body().string();
            return string;
        }
    }

    /** 点卡校验码验证图 */
    public static InputStream getChargeCardVerifyImage() throws IOException {
        // token comes before v in this query, unlike ProjectApi where v comes first.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/capital/chargeCard/verifyImage?token=" + AppUtils.emptyString+"&v="+ AppUtils.cachedString)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            // Unlike every other call here, the body is returned as an unread stream from h(), so
            // reading it is left to the caller.
            return httpResponse.body().byteStream();
        }
    }

    /** 点卡充值 */
    public static String submitChargeCard(String cardNum, String verifyCode) throws IOException {
        // cardNum is posted under the field name "key", not under a card-number name.
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("token", AppUtils.emptyString)
                .add("key", cardNum)
                .add("verify_code", verifyCode)
                .add("v", AppUtils.cachedString);
        FormBody body = bodyPost.build();
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/capital/chargeCard")
                .post(body)
                .build();
        Log.e("Registerrequest",httpRequest.toString());
        Response httpResponse = HttpCaller.newCall(httpRequest).execute();
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            String string = httpResponse.body().string();
            return string;
        }
    }
}
