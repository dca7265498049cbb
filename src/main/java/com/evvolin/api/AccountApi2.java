package com.evvolin.api;

import com.evvolin.base.HttpHelper;
import com.evvolin.util.AppUtils;
import com.evvolin.util.RsaUtils;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

/**
 * Same request pattern as ProjectApi. The Step2 methods repeat the matching base calls with "&t=2"
 * appended and are otherwise identical.
 */
public class AccountApi2 extends HttpHelper {
    /** xw注册 */
    public static String getXwRegister() throws IOException {
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/register?v=" + AppUtils.cachedString+"&token=" + AppUtils.emptyString)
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

    /** xw交易密码 */
    public static String getXwPassword() throws IOException {
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/password?v=" + AppUtils.cachedString+"&token=" + AppUtils.emptyString)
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

    /** xw绑定银行卡 */
    public static String getBankCardBind() throws IOException {
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/bankCard/bind?v=" + AppUtils.cachedString+"&token=" + AppUtils.emptyString)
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

    /** xw解绑银行卡 */
    public static String unbindBankCard() throws IOException {
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/bankCard/unbind?v=" + AppUtils.cachedString+"&token=" + AppUtils.emptyString)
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

    /** xw更换手机号 */
    public static String getXwPhone() throws IOException {
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/phone?v=" + AppUtils.cachedString+"&token=" + AppUtils.emptyString)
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

    /** xw充值, 金额以RSA公钥加密后提交 */
    public static String chargeXw(String chargeAmt) throws IOException {
        // If encryption throws, the catch only prints the trace, and the empty string is posted as
        // chargeAmt.
        String amtEncrypted = "";
        try {
            // Same public key text as ProjectApi.confirmInvest and withdrawXw below, so all three
            // must change together.
            amtEncrypted = RsaUtils.encryptWithPublicKey(chargeAmt,
                    RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("token", AppUtils.emptyString)
                .add("chargeAmt", amtEncrypted) // 充值金额
                .add("v", AppUtils.cachedString);

        FormBody body = bodyPost.build();
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/charge")
                .post(body)
                .build();

        Response httpResponse = HttpCaller.newCall(httpRequest).execute();
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            String string = httpResponse.body().string();
            return string;
        }
    }

    /** 项目充值 */
    public static String chargeProject(String flag, int couponId) throws IOException {
        // flag goes into the path unchanged, so "abc" gives "rest/my/projects/abc/charge".
        // couponId is always sent as decimal text.
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("token", AppUtils.emptyString)
                .add("coupon_id", String.valueOf(couponId))
                .add("v", AppUtils.cachedString);
        FormBody body = bodyPost.build();
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/projects/" + flag + "/charge")
                .post(body)
                .build();

        Response httpResponse = HttpCaller.newCall(httpRequest).execute();
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            String string = httpResponse.body().string();
            return string;
        }
    }

    /** 债权充值 */
    public static String chargeDebt(String flag) throws IOException {
        // Only token and v are posted. Which debt is charged comes only from flag in the path.
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("token", AppUtils.emptyString)
                .add("v", AppUtils.cachedString);

        FormBody body = bodyPost.build();
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/debts/" + flag + "/charge")
                .post(body)
                .build();

        Response httpResponse = HttpCaller.newCall(httpRequest).execute();
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            String string = httpResponse.body().string();
            return string;
        }
    }

    /** xw提现, 金额以RSA公钥加密后提交 */
    public static String withdrawXw(String amount) throws IOException {
        // As in chargeXw, a failed encryption leaves the empty string to be posted as
        // withdraw_amount.
        String amtEncrypted = "";
        try {
            // This is the third copy of the same key text; keep it in step with chargeXw and
            // ProjectApi.confirmInvest.
            amtEncrypted = RsaUtils.encryptWithPublicKey(amount,
                    RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("token", AppUtils.emptyString)
                .add("withdraw_amount", amtEncrypted)
                .add("v", AppUtils.cachedString);

        FormBody body = bodyPost.build();
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/withdraw")
                .post(body)
                .build();

        Response httpResponse = HttpCaller.newCall(httpRequest).execute();
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            String string = httpResponse.body().string();
            return string;
        }
    }

    /** 借款人信息补充 */
    public static String getBorrowerAdd() throws IOException {
        // Posts only token and v, although the name begins with get.
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("token", AppUtils.emptyString)
                .add("v", AppUtils.cachedString);

        FormBody body = bodyPost.build();
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/info/borrowerAdd")
                .post(body)
                .build();

        Response httpResponse = HttpCaller.newCall(httpRequest).execute();
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            String string = httpResponse.body().string();
            return string;
        }
    }

    /** xw交易密码 (t=2) */
    public static String getXwPasswordStep2() throws IOException {
        // Identical to getXwPassword except for the trailing "&t=2".
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/password?v=" + AppUtils.cachedString+"&token=" + AppUtils.emptyString+"&t=2")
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

    /** xw绑定银行卡 (t=2) */
    public static String getBankCardBindStep2() throws IOException {
        // Identical to getBankCardBind except for the trailing "&t=2".
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/bankCard/bind?v=" + AppUtils.cachedString+"&token=" + AppUtils.emptyString+"&t=2")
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

    /** xw解绑银行卡 (t=2) */
    public static String unbindBankCardStep2() throws IOException {
        // Identical to unbindBankCard except for the trailing "&t=2".
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/bankCard/unbind?v=" + AppUtils.cachedString+"&token=" + AppUtils.emptyString+"&t=2")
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

    /** xw更换手机号 (t=2) */
    public static String getXwPhoneStep2() throws IOException {
        // Identical to getXwPhone except for the trailing "&t=2".
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/phone?v=" + AppUtils.cachedString+"&token=" + AppUtils.emptyString+"&t=2")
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

    /** xw授权页 */
    public static String getXwAuthorization() throws IOException {
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/authorization?v=" + AppUtils.cachedString+"&token=" + AppUtils.emptyString)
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

    /** xw取消授权 */
    public static String cancelXwAuthorization() throws IOException {
        // Posts only token and v, so the path alone selects cancelling.
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("token", AppUtils.emptyString)
                .add("v", AppUtils.cachedString);

        FormBody body = bodyPost.build();
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/authorization/cancel")
                .post(body)
                .build();

        Response httpResponse = HttpCaller.newCall(httpRequest).execute();
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            String string = httpResponse.body().string();
            return string;
        }
    }

    /** xw提交授权 */
    public static String setXwAuthorization(int authAmount, int authTime) throws IOException {
        // Both ints are sent as decimal text, with no range check here. For example, authAmount
        // 5000 and authTime 12 give "5000" and "12".
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("token", AppUtils.emptyString)
                .add("v", AppUtils.cachedString)
                .add("auth_amount", String.valueOf(authAmount))
                .add("auth_time", String.valueOf(authTime));

        FormBody body = bodyPost.build();
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/authorization")
                .post(body)
                .build();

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
