/*
 * Sends the account and session requests (login, social login, registration, image and SMS
 * verification, the password-reset steps, token checks, home data, logout and WeChat binding) and
 * returns each raw response body. User name, password, phone, real name, ID code and bank card
 * number are first encrypted with RsaUtils under one embedded public key. If parsing or encrypting
 * throws, the exception is only printed and that field is sent as an empty string. Calls that need
 * a session read AppUtils.token; every call sends AppUtils.versionName. A non-2xx status closes
 * the response and throws an IOException.
 */
package com.evvolin.api;

import com.evvolin.base.HttpHelper;
import com.evvolin.util.AppUtils;
import com.evvolin.util.RsaUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

public class UserApi extends HttpHelper {
    /**
     * Both credentials are encrypted under one parsed key inside one try block. If an encryption
     * throws, the later assignments are skipped. For example, a failure on the password leaves
     * encode_user_name encrypted and encode_password empty.
     */
    public static String login(String user_name, String password, String device_token, String device_id, String device_info) throws IOException {
        String encode_user_name = "";

        String encode_password = "";

        try {
            // The same key text is parsed anew in each encrypting method of this class, so a key
            // change has to be made in every copy.
            PublicKey publicKey = RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB");
            encode_user_name = RsaUtils.encryptWithPublicKey(user_name, publicKey);
            encode_password = RsaUtils.encryptWithPublicKey(password, publicKey);
        } catch (Exception e) {
            // Because the exception is only printed, the request still goes out with whatever
            // values the encoded fields hold at that point.
            e.printStackTrace();
        }

        // No session token is sent, unlike the calls that hit paths under rest/my; device token,
        // device id and device info are sent unencrypted.
        FormBody formBody = new FormBody.Builder()
                .add("user_name", encode_user_name)
                .add("password", encode_password)
                .add("device_token", device_token)
                .add("device_id", device_id)
                .add("device_info", device_info)
                .add("v", AppUtils.versionName)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/login")
                .post(formBody)
                .build();
        // The form posts here call the inherited client directly, while the GET calls in this
        // class go through the inherited execute helper.
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * Posts to the same rest/login path as login. It adds open_id, union_id, nick_name and
     * access_token as plain form values next to the encrypted credentials.
     */
    public static String loginWithSocial(String user_name, String password, String device_token, String device_id, String device_info, String open_id, String union_id, String nick_name, String access_token) throws IOException {
        String encode_user_name = "";

        String encode_password = "";

        try {
            PublicKey publicKey = RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB");
            encode_user_name = RsaUtils.encryptWithPublicKey(user_name, publicKey);
            encode_password = RsaUtils.encryptWithPublicKey(password, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FormBody formBody = new FormBody.Builder()
                .add("user_name", encode_user_name)
                .add("password", encode_password)
                .add("device_token", device_token)
                .add("device_id", device_id)
                .add("device_info", device_info)
                .add("open_id", open_id)
                .add("union_id", union_id)
                .add("nick_name", nick_name)
                .add("access_token", access_token)
                .add("v", AppUtils.versionName)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/login")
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
     * Only user name and password are encrypted; sms_code and referrer are sent as given.
     */
    public static String register(String user_name, String password, String sms_code, String referrer) throws IOException {
        String encode_user_name = "";

        String encode_password = "";

        try {
            PublicKey publicKey = RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB");
            encode_user_name = RsaUtils.encryptWithPublicKey(user_name, publicKey);
            encode_password = RsaUtils.encryptWithPublicKey(password, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FormBody formBody = new FormBody.Builder()
                .add("user_name", encode_user_name)

                .add("password", encode_password)

                .add("sms_code", sms_code)
                .add("referrer", referrer)
                .add("v", AppUtils.versionName)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/register")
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
     * Builds a GET with device_id and version in the query string and no session token.
     */
    public static InputStream getVerifyImage(String device_id) throws IOException {
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/verifyImage" + "?" + "device_id" + "=" + device_id + "&" + "v" + "=" + AppUtils.versionName)
                .build();

        Response response = execute(request);

        if (response.isSuccessful()) {
            // The open body stream is returned instead of a string, so the response stays open
            // until the caller closes the stream, which also frees the connection.
            return response.body().byteStream();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * Only the phone is encrypted; device_id and verify_code go as plain form values. The form
     * matches verifyPasswordPhoneCode, and only the endpoint path differs.
     */
    public static String verifyPhoneCode(String phone, String device_id, String verify_code) throws IOException {
        String encode_phone = "";

        try {
            PublicKey publicKey = RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB");
            encode_phone = RsaUtils.encryptWithPublicKey(phone, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FormBody formBody = new FormBody.Builder()
                .add("phone", encode_phone)
                .add("device_id", device_id)
                .add("verify_code", verify_code)
                .add("v", AppUtils.versionName)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/verifyMessage")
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
     * Sends the same phone, device id and code form to the password-reset path
     * rest/password/step1/verifyMessage, with no session token.
     */
    public static String verifyPasswordPhoneCode(String phone, String device_id, String verify_code) throws IOException {
        String encode_phone = "";

        try {
            PublicKey publicKey = RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB");
            encode_phone = RsaUtils.encryptWithPublicKey(phone, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FormBody formBody = new FormBody.Builder()
                .add("phone", encode_phone)
                .add("device_id", device_id)
                .add("verify_code", verify_code)
                .add("v", AppUtils.versionName)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/password/step1/verifyMessage")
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
     * Neither the reset token nor the SMS code is encrypted; the reset token comes from the
     * caller, since no method here creates one.
     */
    public static String resetPasswordStepPhone(String reset_password_token, String sms_code) throws IOException {
        FormBody formBody = new FormBody.Builder()
                .add("reset_password_token", reset_password_token)
                .add("sms_code", sms_code)
                .add("v", AppUtils.versionName)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/password/stepPhone")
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
     * Encrypts three fields in the order real name, ID code, bank card number. An exception on the
     * ID code leaves the name encrypted and the last two empty. type is sent as decimal text, e.g.
     * 2 becomes "2", and the reset token is sent unencrypted.
     */
    public static String verifyIdCard(String real_name, String id_code, String bank_card_no, String reset_password_token, int type) throws IOException {
        String encode_real_name = "";

        String encode_id_code = "";

        String encode_bank_card_no = "";

        try {
            PublicKey publicKey = RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB");
            encode_real_name = RsaUtils.encryptWithPublicKey(real_name, publicKey);
            encode_id_code = RsaUtils.encryptWithPublicKey(id_code, publicKey);
            encode_bank_card_no = RsaUtils.encryptWithPublicKey(bank_card_no, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FormBody formBody = new FormBody.Builder()
                .add("real_name", encode_real_name)

                .add("id_code", encode_id_code)

                .add("bank_card_no", encode_bank_card_no)
                .add("reset_password_token", reset_password_token)
                .add("type", String.valueOf(type))
                .add("v", AppUtils.versionName)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/password/stepIdCard")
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
     * Only the new password is encrypted; reset_password_token is posted as given to
     * rest/password/stepReset.
     */
    public static String resetPassword(String password, String reset_password_token) throws IOException {
        String encode_password = "";

        try {
            PublicKey publicKey = RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB");
            encode_password = RsaUtils.encryptWithPublicKey(password, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FormBody formBody = new FormBody.Builder()
                .add("password", encode_password)
                .add("reset_password_token", reset_password_token)
                .add("v", AppUtils.versionName)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/password/stepReset")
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
     * Plain GET with token and version in the query string, read through the inherited execute
     * helper.
     */
    public static String getHome() throws IOException {
        String url = AppUtils.BASE_URL + "rest/my/home" + "?" + "token" + "=" + AppUtils.token + "&" + "v" + "=" + AppUtils.versionName;
        Request request = new Request.Builder()
                .url(url)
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
     * Same GET shape as getHome, against rest/my/logout. AppUtils.token is left as it is, so any
     * clearing of the stored token is up to the caller.
     */
    public static String logout() throws IOException {
        String url = AppUtils.BASE_URL + "rest/my/logout" + "?" + "token" + "=" + AppUtils.token + "&" + "v" + "=" + AppUtils.versionName;
        Request request = new Request.Builder()
                .url(url)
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
     * The device_id argument fills both the device_id and device_token fields, together with the
     * current session token.
     */
    public static String checkToken(String device_id) throws IOException {
        FormBody formBody = new FormBody.Builder()
                .add("device_id", device_id)
                .add("device_token", device_id)
                .add("token", AppUtils.token)
                .add("v", AppUtils.versionName)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/checkToken")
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
     * Posts only the current token and version. The body comes back unparsed, and AppUtils.token
     * is not changed here, so storing any token the server returns falls to the caller.
     */
    public static String updateToken() throws IOException {
        FormBody formBody = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("v", AppUtils.versionName)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/updateToken")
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
     * Sends open_id and device_token unencrypted to rest/login/wx, without a session token.
     */
    public static String loginWechat(String open_id, String device_token) throws IOException {
        FormBody formBody = new FormBody.Builder()
                .add("open_id", open_id)
                .add("v", AppUtils.versionName)
                .add("device_token", device_token)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/login/wx")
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
     * Uses the session token from AppUtils in the query string of a GET, in the same form as
     * getHome.
     */
    public static String unbindWechat() throws IOException {
        String url = AppUtils.BASE_URL + "rest/login/wxUnbind" + "?" + "token" + "=" + AppUtils.token + "&" + "v" + "=" + AppUtils.versionName;
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = execute(request);
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }
}
