package com.evvolin.api;

import android.util.Log;

import com.evvolin.base.HttpHelper;
import com.evvolin.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.aa;
import okhttp3.ac;
import okhttp3.s;

/**
 * Same pattern as ProjectApi: query-only requests use the inherited execute, requests with a body
 * use HttpCaller, and any response failing d() becomes an IOException.
 */
public class CapitalApi2 extends HttpHelper {
    /** xw充值页面 */
    public static String getXwCharge() throws IOException {
        aa httpRequest = new aa.Builder()
                .a(AppUtils.BASE_URL + "rest/my/xw/charge?token=" + AppUtils.emptyString+"&v=" + AppUtils.cachedString)
                .d();
        ac httpResponse = execute(httpRequest);
        if (!httpResponse.d()) {
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            String string = httpResponse.h().string();
            return string;
        }
    }

    /** 汇款信息 */
    public static String getCapitalRemit() throws IOException {
        aa httpRequest = new aa.Builder()
                .a(AppUtils.BASE_URL + "rest/my/capital/remit?token=" + AppUtils.emptyString+"&v="+ AppUtils.cachedString)
                .d();
        ac httpResponse = execute(httpRequest);
        if (!httpResponse.d()) {
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            String string = httpResponse.h().string();
            return string;
        }
    }


    /** 充值点卡页面 */
    public static String getChargeCard() throws IOException {
        aa httpRequest = new aa.Builder()
                .a(AppUtils.BASE_URL + "rest/my/capital/chargeCard?token=" + AppUtils.emptyString+"&v="+ AppUtils.cachedString)
                .d();
        ac httpResponse = execute(httpRequest);
        if (!httpResponse.d()) {
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            String string = httpResponse.h().string();
            return string;
        }
    }

    /** 点卡校验码验证图 */
    public static InputStream getChargeCardVerifyImage() throws IOException {
        // token comes before v in this query, unlike ProjectApi where v comes first.
        aa httpRequest = new aa.Builder()
                .a(AppUtils.BASE_URL + "rest/my/capital/chargeCard/verifyImage?token=" + AppUtils.emptyString+"&v="+ AppUtils.cachedString)
                .d();
        ac httpResponse = execute(httpRequest);
        if (!httpResponse.d()) {
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            // Unlike every other call here, the body is returned as an unread stream from h(), so
            // reading it is left to the caller.
            return httpResponse.h().byteStream();
        }
    }

    /** 点卡充值 */
    public static String submitChargeCard(String cardNum, String verifyCode) throws IOException {
        // cardNum is posted under the field name "key", not under a card-number name.
        s.Builder bodyPost = new s.Builder()
                .a("token", AppUtils.emptyString)
                .a("key", cardNum)
                .a("verify_code", verifyCode)
                .a("v", AppUtils.cachedString);
        s body = bodyPost.a();
        aa httpRequest = new aa.Builder()
                .a(AppUtils.BASE_URL + "rest/my/capital/chargeCard")
                .a(body)
                .d();
        Log.e("Registerrequest",httpRequest.toString());
        ac httpResponse = HttpCaller.a(httpRequest).b();
        if (!httpResponse.d()) {
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            String string = httpResponse.h().string();
            return string;
        }
    }
}
