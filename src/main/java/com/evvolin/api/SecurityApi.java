/*
 * Wraps account-security REST endpoints: password change, a two-stage phone rebinding in which
 * each stage first requests a message and then submits, and setting, listing and verifying
 * security questions. Before posting, methods that carry passwords, phone numbers, questions or
 * answers encrypt those values with a public key that RsaUtils parses from an embedded string.
 * They send them as form fields alongside AppUtils.token and the app version. Reads are GETs with
 * the token and version in the query. Every method returns the body of a 2xx response as text, and
 * otherwise closes the response and throws IOException. No state is kept between calls, so nothing
 * here enforces the order of the phone steps.
 */
package com.evvolin.api;

import android.util.Log;

import com.evvolin.base.HttpHelper;
import com.evvolin.util.AppUtils;
import com.evvolin.util.RsaUtils;

import java.io.IOException;
import java.security.PublicKey;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class SecurityApi extends HttpHelper {

    /**
     * 修改密码
     */
    public static String changePassword(String oldPassword, String newPassword) throws IOException {

        // Each encrypting method repeats this same key string and parses it again on every call,
        // so changing the key means changing every copy in this class.
        String publicKeyStr = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB";
        // These empty defaults are what gets posted if parsing or encryption throws, because the
        // catch below only prints the trace and execution falls through to building the request.
        String encryptedOldPassword = "";
        String encryptedNewPassword = "";
        try {
            PublicKey publicKey = RsaUtils.parsePublicKey(publicKeyStr);
            encryptedOldPassword = RsaUtils.encryptWithPublicKey(oldPassword, publicKey);
            // Encryption runs in order, so if the old password succeeds but this call throws, the
            // request goes out with an encrypted oldPassword and an empty newPassword.
            encryptedNewPassword = RsaUtils.encryptWithPublicKey(newPassword, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // These field names are camelCase while the phone posts use snake_case such as sms_code
        // and device_id, so copy names per endpoint rather than by pattern.
        FormBody formBody = new FormBody.Builder()
                .add("oldPassword", encryptedOldPassword)
                .add("newPassword", encryptedNewPassword)
                .add("token", AppUtils.token)
                .add("v", AppUtils.versionName)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/security/password")
                .post(formBody)
                .build();
        // POST methods call client directly, while the GET methods go through the inherited
        // execute helper.
        Response response = client.newCall(request).execute();
        // Only codes 200 to 299 return; string() reads the full body and closes it.
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            // The response is closed before throwing because the caller never receives it; the
            // message includes its status code and URL.
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * 查看手机
     */
    public static String getPhone() throws IOException {
        // Both query values are appended unencoded, and a non-2xx reply surfaces as IOException
        // rather than as a body string.
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/security/phone?" + "v=" + AppUtils.versionName + "&token=" + AppUtils.token)
                .build();
        Response response = execute(request);
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * 验证旧手机：发送验证码
     */
    public static String sendPhoneVerifyMessage() throws IOException {
        // No phone number is sent; the request identifies the account only through the token.
        FormBody formBody = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("v", AppUtils.versionName)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/security/phone/step1/verifyMessage")
                .post(formBody)
                .build();
        // The response is handled like the other posts: body text on 2xx, IOException otherwise.
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * 验证旧手机：提交
     */
    public static String submitPhoneStep1(String smsCode, String password) throws IOException {

        // Only the password is encrypted in this step; smsCode is posted as plain text below.
        String publicKeyStr = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB";
        String encryptedPassword = "";
        try {
            PublicKey publicKey = RsaUtils.parsePublicKey(publicKeyStr);
            // If parsing the key throws, encryptedPassword stays empty and the step is still
            // submitted with an empty password field.
            encryptedPassword = RsaUtils.encryptWithPublicKey(password, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FormBody formBody = new FormBody.Builder()
                .add("password", encryptedPassword)
                .add("sms_code", smsCode)
                .add("token", AppUtils.token)
                .add("v", AppUtils.versionName)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/security/phone/step1")
                .post(formBody)
                .build();
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }
    /**
     * 验证新手机：发送验证码
     */
    public static String submitPhoneStep2VerifyMessage(String phone, String deviceId, String verifyCode) throws IOException {
        // Only the phone number is encrypted; deviceId and verifyCode are posted as given.
        String publicKeyStr = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB";
        String encryptedPhone = "";
        try {
            PublicKey publicKey = RsaUtils.parsePublicKey(publicKeyStr);
            // If this throws, the phone field is posted empty while deviceId and verifyCode still
            // go through, so the reply reflects a request without a usable number.
            encryptedPhone = RsaUtils.encryptWithPublicKey(phone, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FormBody formBody = new FormBody.Builder()
                .add("phone", encryptedPhone)
                .add("device_id", deviceId)
                .add("verify_code", verifyCode)
                .add("token", AppUtils.token)
                .add("v", AppUtils.versionName)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/security/phone/step2/verifyMessage")
                .post(formBody)
                .build();
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * 验证新手机：提交
     */
    public static String submitPhoneStep2(String smsCode, String phone, String password) throws IOException {
        // Here smsCode stays plain while both phone and password are encrypted under the same
        // parsed key.
        String publicKeyStr = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB";
        String encryptedPhone = "";
        String encryptedPassword = "";
        try {
            PublicKey publicKey = RsaUtils.parsePublicKey(publicKeyStr);
            encryptedPhone = RsaUtils.encryptWithPublicKey(phone, publicKey);
            // If the phone encryption throws, both fields go out empty; if only this call throws,
            // an encrypted phone is sent with an empty password.
            encryptedPassword = RsaUtils.encryptWithPublicKey(password, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FormBody formBody = new FormBody.Builder()
                .add("sms_code", smsCode)
                .add("phone", encryptedPhone)
                .add("password", encryptedPassword)
                .add("token", AppUtils.token)
                .add("v", AppUtils.versionName)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/security/phone/step2")
                .post(formBody)
                .build();
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }
    /**
     * 获取所有安全问题
     */
    public static String getAllSecurityQuestions() throws IOException {
        // This GET differs from getSecurityQuestions only by the /all suffix on the path; both
        // pass version and token in the query.
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/security/questions/all?" + "v=" + AppUtils.versionName + "&token=" + AppUtils.token)
                .build();
        Response response = execute(request);
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * 设置安全问题
     */
    public static String setSecurityQuestions(String question1, String question2, String question3, String answer1, String answer2, String answer3) throws IOException {

        // 加密失败时，失败项及其后的各项以空串提交
        String encryptedQuestion1 = "";
        String encryptedQuestion2 = "";
        String encryptedQuestion3 = "";
        String encryptedAnswer1 = "";
        String encryptedAnswer2 = "";
        String encryptedAnswer3 = "";

        // Question texts are encrypted as well as answers, so all six values depend on this one
        // key parse succeeding.
        String publicKeyStr = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB";
        try {
            PublicKey publicKey = RsaUtils.parsePublicKey(publicKeyStr);
            // With question1 "a" and answer1 "b", the form carries q1 = encrypted "a" and a1 =
            // encrypted "b"; parameter position decides the field suffix.
            encryptedQuestion1 = RsaUtils.encryptWithPublicKey(question1, publicKey);
            encryptedQuestion2 = RsaUtils.encryptWithPublicKey(question2, publicKey);
            encryptedQuestion3 = RsaUtils.encryptWithPublicKey(question3, publicKey);
            encryptedAnswer1 = RsaUtils.encryptWithPublicKey(answer1, publicKey);
            encryptedAnswer2 = RsaUtils.encryptWithPublicKey(answer2, publicKey);
            encryptedAnswer3 = RsaUtils.encryptWithPublicKey(answer3, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fields are sent in this order, q1 to q3 and then a1 to a3, each paired with the
        // parameter of the same number.
        FormBody formBody = new FormBody.Builder()
                .add("q1", encryptedQuestion1)
                .add("q2", encryptedQuestion2)
                .add("q3", encryptedQuestion3)
                .add("a1", encryptedAnswer1)
                .add("a2", encryptedAnswer2)
                .add("a3", encryptedAnswer3)
                .add("token", AppUtils.token)
                .add("v", AppUtils.versionName)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/security/questions")
                .post(formBody)
                .build();
        // Logs the built request under the tag "question" just before it is sent.
        Log.e("question", request.toString());
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * 获取已设安全问题
     */
    public static String getSecurityQuestions() throws IOException {
        // The token in the query selects which account's questions are returned.
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/security/questions?" + "v=" + AppUtils.versionName + "&token=" + AppUtils.token)
                .build();
        Response response = execute(request);
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * 验证安全问题
     */
    public static String verifySecurityQuestions(String answer1, String answer2, String answer3) throws IOException {

        // Answers are posted as a1 to a3 in argument order, the same field names
        // setSecurityQuestions uses, and no question fields accompany them.
        String publicKeyStr = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB";
        String encryptedAnswer1 = "";
        String encryptedAnswer2 = "";
        String encryptedAnswer3 = "";
        try {
            PublicKey publicKey = RsaUtils.parsePublicKey(publicKeyStr);
            encryptedAnswer1 = RsaUtils.encryptWithPublicKey(answer1, publicKey);
            encryptedAnswer2 = RsaUtils.encryptWithPublicKey(answer2, publicKey);
            // Encryption stops at the first exception, so if answer2 fails, a1 goes out encrypted
            // while a2 and a3 are posted empty.
            encryptedAnswer3 = RsaUtils.encryptWithPublicKey(answer3, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FormBody formBody = new FormBody.Builder()
                .add("a1", encryptedAnswer1)
                .add("a2", encryptedAnswer2)
                .add("a3", encryptedAnswer3)
                .add("token", AppUtils.token)
                .add("v", AppUtils.versionName)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/security/questions/confirm")
                .post(formBody)
                .build();
        // On a non-2xx reply nothing is returned; the caller gets an IOException and must decide
        // whether to retry.
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }
}
