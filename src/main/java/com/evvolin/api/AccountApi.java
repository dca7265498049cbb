/*
 * Wraps the server's account endpoints as static, synchronous calls that each hand back the raw
 * reply text without parsing it. Reads are GET requests whose query is built by concatenating the
 * version and token, sent through the inherited execute helper; writes are form-encoded POSTs sent
 * through the inherited client. Some fields (names, ID and bank codes, contact phones, amounts)
 * are first RSA-encrypted with RsaUtils under one embedded public key before they join the form.
 * The class keeps no state of its own: each call reads AppUtils.token and AppUtils.versionName at
 * the moment it runs, so both must be set before any call, and a changed token applies from the
 * next call on.
 */
package com.evvolin.api;

import com.evvolin.base.HttpHelper;
import com.evvolin.util.AppUtils;
import com.evvolin.util.RsaUtils;

import java.io.IOException;
import java.security.PublicKey;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

/**
 * Account, address, bank and risk-assessment calls against paths under AppUtils.BASE_URL. Every
 * method returns the server's reply as a string and attaches AppUtils.token as "token" and
 * AppUtils.versionName as "v".
 *
 * Same request pattern as ProjectApi. The Step2 methods repeat the matching base calls with "&t=2"
 * appended and are otherwise identical.
 */
public class AccountApi extends HttpHelper {

    /**
     * Builds the query by plain concatenation in the order v, then token; nothing here escapes
     * either value, so they reach the URL exactly as AppUtils holds them.
     */
    public static String getIdAuth() throws IOException {
        Request request = new Request.Builder().url(AppUtils.BASE_URL + "rest/my/info/idAuth?v=" + AppUtils.versionName + "&token=" + AppUtils.token).build();
        // execute is the helper inherited from HttpHelper; every GET in this class goes through
        // it, whereas every POST calls the inherited client directly.
        Response response = execute(request);
        // isSuccessful holds only for status codes 200 to 299, so a 3xx that is not followed, or
        // any 4xx or 5xx, takes the else branch.
        if (response.isSuccessful()) {
            // ResponseBody.string() reads the whole body into memory and closes it, so the success
            // path needs no explicit close.
            return response.body().string();
        } else {
            // The caller never receives this Response, so it must be closed here before throwing
            // or its connection is not released.
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    public static String submitIdAuth(String realName, String idCode) throws IOException {
        // These empty defaults are what get posted if key parsing or either encryption throws,
        // because the catch below only prints the trace and then falls through to building the
        // request.
        String realNameEncrypt = "";
        String idCodeEncrypt = "";
        try {
            // The key is parsed again on every call. The same literal appears in eight methods, so a
            // key change must touch all of them.
            PublicKey publicKey = RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB");
            // Both values share one parsed key; if this first encryption succeeds and the next one
            // throws, real_name goes out encrypted while id_code goes out empty.
            realNameEncrypt = RsaUtils.encryptWithPublicKey(realName, publicKey);
            idCodeEncrypt = RsaUtils.encryptWithPublicKey(idCode, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // FormBody percent-encodes each name and value, so the encrypted text and the token are
        // sent form-encoded rather than raw.
        FormBody formBody = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("real_name", realNameEncrypt)
                .add("id_code", idCodeEncrypt)
                .add("v", AppUtils.versionName)
                .build();

        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/info/idAuth")
                .post(formBody)
                .build();

        // Call.execute blocks the calling thread until the response headers arrive; the body is
        // read afterwards by string().
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    public static String getProfile() throws IOException {
        Request request = new Request.Builder().url(AppUtils.BASE_URL + "rest/my/info/profile?v=" + AppUtils.versionName + "&token=" + AppUtils.token).build();
        Response response = execute(request);
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * Only the emergency contact and phone are encrypted; email, address and postCode are posted
     * exactly as the caller passes them.
     */
    public static String updateProfile(String email, String address, String postCode, String emergencyContact, String emergencyPhone) throws IOException {
        String emergencyContactEncrypt = "";
        String emergencyPhoneEncrypt = "";
        // A failure here follows the same fall-through as submitIdAuth: emergency_contact and
        // emergency_phone are posted empty while the three plain profile fields still go through.
        try {
            PublicKey publicKey = RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB");
            emergencyContactEncrypt = RsaUtils.encryptWithPublicKey(emergencyContact, publicKey);
            emergencyPhoneEncrypt = RsaUtils.encryptWithPublicKey(emergencyPhone, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FormBody formBody = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("email", email)
                .add("address", address)
                .add("post_code", postCode)
                .add("emergency_contact", emergencyContactEncrypt)
                .add("emergency_phone", emergencyPhoneEncrypt)
                .add("v", AppUtils.versionName)
                .build();

        // This is the same path getProfile reads; only the POST method separates the write from
        // the read.
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/info/profile")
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
     * Returns the whole address list in one reply; the call takes no paging or filter value.
     */
    public static String getAddresses() throws IOException {
        Request request = new Request.Builder().url(AppUtils.BASE_URL + "rest/my/info/addresses?v=" + AppUtils.versionName + "&token=" + AppUtils.token).build();
        Response response = execute(request);
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * The form order differs from the argument order: contactDesc is the fourth argument but is
     * added after contact_post_code, so callers must match arguments by position, not by form
     * order.
     */
    public static String addAddress(String contactName, String contactPhone, String contactAddress, String contactDesc, String contactPostCode) throws IOException {
        String contactNameEncrypt = "";
        String contactPhoneEncrypt = "";
        // Unlike submitIdAuth and updateAddress, a failure here is rethrown as an IOException
        // wrapping the cause, so no request is ever sent with an empty contact_name or
        // contact_phone.
        try {
            PublicKey publicKey = RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB");
            contactNameEncrypt = RsaUtils.encryptWithPublicKey(contactName, publicKey);
            contactPhoneEncrypt = RsaUtils.encryptWithPublicKey(contactPhone, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }

        // default_status is always posted as "1", so every address added through this method
        // carries that flag; the caller has no argument to change it.
        FormBody formBody = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("contact_name", contactNameEncrypt)
                .add("contact_phone", contactPhoneEncrypt)
                .add("contact_address", contactAddress)
                .add("contact_post_code", contactPostCode)
                .add("contact_desc", contactDesc)
                .add("default_status", "1")
                .add("v", AppUtils.versionName)
                .build();

        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/info/addresses")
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
     * addressId is the fifth argument and postCode the last, an order that differs from
     * addAddress, where the post code comes fifth.
     */
    public static String updateAddress(String contactName, String contactPhone, String contactAddress, String contactDesc, int addressId, String postCode) throws IOException {
        String contactNameEncrypt = "";
        String contactPhoneEncrypt = "";
        // Here an encryption failure is swallowed, so an update can be sent with empty
        // contact_name and contact_phone, even though addAddress would throw before sending in the
        // same situation.
        try {
            PublicKey publicKey = RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB");
            contactNameEncrypt = RsaUtils.encryptWithPublicKey(contactName, publicKey);
            contactPhoneEncrypt = RsaUtils.encryptWithPublicKey(contactPhone, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The field set matches addAddress, including default_status fixed at "1"; which address
        // is changed is carried only by the path.
        FormBody formBody = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("contact_name", contactNameEncrypt)
                .add("contact_phone", contactPhoneEncrypt)
                .add("contact_address", contactAddress)
                .add("contact_post_code", postCode)
                .add("contact_desc", contactDesc)
                .add("default_status", "1")
                .add("v", AppUtils.versionName)
                .build();

        // addressId is appended as a decimal number, so 42 gives "rest/my/info/addresses/42".
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/info/addresses/" + addressId)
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
     * The body names no target status, only token and v; the address is picked by the path, so 42
     * gives "rest/my/info/addresses/42/status".
     */
    public static String changeAddressStatus(int addressId) throws IOException {
        FormBody formBody = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("v", AppUtils.versionName)
                .build();

        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/info/addresses/" + addressId + "/status")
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
     * Deletion is a POST to a "/delete" suffix rather than an HTTP DELETE; id 42 maps to
     * "rest/my/info/addresses/42/delete".
     */
    public static String deleteAddress(int addressId) throws IOException {
        FormBody formBody = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("v", AppUtils.versionName)
                .build();

        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/info/addresses/" + addressId + "/delete")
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
     * Lists bank entries with the same v-then-token query as the other reads; the path is
     * rest/my/banks, outside the info segment used for addresses.
     */
    public static String getBanks() throws IOException {
        Request request = new Request.Builder().url(AppUtils.BASE_URL + "rest/my/banks?v=" + AppUtils.versionName + "&token=" + AppUtils.token).build();
        Response response = execute(request);
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * Only bankCode is encrypted, and it is posted under the name bank_card_code; bankName,
     * bankAddress, bankCity and bankProv go as plain form text.
     */
    public static String addBank(String bankName, String bankCode, String bankAddress, String bankCity, String bankProv) throws IOException {
        String bankCodeEncrypt = "";
        // As in addAddress, any parsing or encryption failure aborts with an IOException before a
        // form is built, so no partial bank record is sent.
        try {
            PublicKey publicKey = RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB");
            bankCodeEncrypt = RsaUtils.encryptWithPublicKey(bankCode, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }

        // bank_default is always posted as "1"; the caller cannot add a bank without that flag.
        FormBody formBody = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("bank_name", bankName)
                .add("bank_card_code", bankCodeEncrypt)
                .add("bank_address", bankAddress)
                .add("bank_city", bankCity)
                .add("bank_prov", bankProv)
                .add("bank_default", "1")
                .add("v", AppUtils.versionName)
                .build();

        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/banks")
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
     * Bank ids sit directly under rest/my rather than under a banks segment: bankId 7 gives
     * "rest/my/7/setBank".
     */
    public static String setDefaultBank(int bankId) throws IOException {
        FormBody formBody = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("v", AppUtils.versionName)
                .build();

        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/" + bankId + "/setBank")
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
     * Same shape as setDefaultBank with a different suffix; bankId 7 gives "rest/my/7/deleteBank".
     */
    public static String deleteBank(int bankId) throws IOException {
        FormBody formBody = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("v", AppUtils.versionName)
                .build();

        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/" + bankId + "/deleteBank")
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
     * Reads the rest/my/info/risk resource, the same path submitRiskInfo posts its twenty answers
     * to.
     */
    public static String getRiskInfo() throws IOException {
        Request request = new Request.Builder().url(AppUtils.BASE_URL + "rest/my/info/risk?v=" + AppUtils.versionName + "&token=" + AppUtils.token).build();
        Response response = execute(request);
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * Reads rest/my/info/risk/testing, the path submitRiskTesting posts to.
     */
    public static String getRiskTesting() throws IOException {
        Request request = new Request.Builder().url(AppUtils.BASE_URL + "rest/my/info/risk/testing?v=" + AppUtils.versionName + "&token=" + AppUtils.token).build();
        Response response = execute(request);
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * scores must hold at least twenty entries: scores[0] is sent as a1 and so on up to scores[19]
     * as a20. A shorter array throws ArrayIndexOutOfBoundsException while the form is being built,
     * so nothing is sent; a null array throws NullPointerException at the first index; entries
     * past index 19 are ignored.
     */
    public static String submitRiskInfo(int[] scores) throws IOException {
        FormBody formBody = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("a1", String.valueOf(scores[0]))
                .add("a2", String.valueOf(scores[1]))
                .add("a3", String.valueOf(scores[2]))
                .add("a4", String.valueOf(scores[3]))
                .add("a5", String.valueOf(scores[4]))
                .add("a6", String.valueOf(scores[5]))
                .add("a7", String.valueOf(scores[6]))
                .add("a8", String.valueOf(scores[7]))
                .add("a9", String.valueOf(scores[8]))
                .add("a10", String.valueOf(scores[9]))
                .add("a11", String.valueOf(scores[10]))
                .add("a12", String.valueOf(scores[11]))
                .add("a13", String.valueOf(scores[12]))
                .add("a14", String.valueOf(scores[13]))
                .add("a15", String.valueOf(scores[14]))
                .add("a16", String.valueOf(scores[15]))
                .add("a17", String.valueOf(scores[16]))
                .add("a18", String.valueOf(scores[17]))
                .add("a19", String.valueOf(scores[18]))
                .add("a20", String.valueOf(scores[19]))
                .add("v", AppUtils.versionName)
                .build();

        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/info/risk")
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
     * Both strings are posted as given; this method does no formatting or validation of
     * risk_scores or risk_type.
     */
    public static String submitRiskTesting(String riskScores, String riskType) throws IOException {
        FormBody formBody = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("risk_scores", riskScores)
                .add("risk_type", riskType)
                .add("v", AppUtils.versionName)
                .build();

        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/info/risk/testing")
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
     * The avatar is not sent as a multipart file part: the string the caller passes is posted as
     * an ordinary form field named file, form-encoded like every other value.
     */
    public static String uploadAvatar(String file) throws IOException {
        FormBody formBody = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("file", file)
                .add("v", AppUtils.versionName)
                .build();

        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/info/avatar")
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
     * Posts the same encrypted real_name and id_code as submitIdAuth, but to the separate
     * idAuthPhoto path, and adds the two card strings without encryption.
     */
    public static String submitIdAuthPhoto(String realName, String idCode, String cardPros, String cardCons) throws IOException {
        String realNameEncrypt = "";
        String idCodeEncrypt = "";
        // An encryption failure is swallowed here too, so the request can still go out with empty
        // real_name and id_code beside the card fields.
        try {
            PublicKey publicKey = RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB");
            realNameEncrypt = RsaUtils.encryptWithPublicKey(realName, publicKey);
            idCodeEncrypt = RsaUtils.encryptWithPublicKey(idCode, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FormBody formBody = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("v", AppUtils.versionName)
                .add("real_name", realNameEncrypt)
                .add("id_code", idCodeEncrypt)
                .add("card_pros", cardPros)
                .add("card_cons", cardCons)
                .build();

        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/info/idAuthPhoto")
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

    /** xw注册 */
    public static String getXwRegister() throws IOException {
        // The xw getters that follow all use this shape: a GET whose query is v then token, with
        // only the path segment after rest/my/xw/ changing.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/register?v=" + AppUtils.versionName+"&token=" + AppUtils.token)
                .build();
        Response httpResponse = execute(httpRequest);
        // The failure branch is tested first here, the reverse of the methods above; the result is
        // the same: close the response, then throw.
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** xw交易密码 */
    public static String getXwPassword() throws IOException {
        // Sends no password or other user input; the request carries only the path and the two
        // query values.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/password?v=" + AppUtils.versionName+"&token=" + AppUtils.token)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** xw绑定银行卡 */
    public static String getBankCardBind() throws IOException {
        // Although the action binds a card, this is a GET that sends no card data, only v and
        // token.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/bankCard/bind?v=" + AppUtils.versionName+"&token=" + AppUtils.token)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** xw解绑银行卡 */
    public static String unbindBankCard() throws IOException {
        // Also a plain GET with v and token only; the call passes no card id, so nothing here says
        // which card is unbound.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/bankCard/unbind?v=" + AppUtils.versionName+"&token=" + AppUtils.token)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** xw更换手机号 */
    public static String getXwPhone() throws IOException {
        // Carries no new phone number; only the xw/phone path and the two query values are sent.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/phone?v=" + AppUtils.versionName+"&token=" + AppUtils.token)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** xw充值, 金额以RSA公钥加密后提交 */
    public static String chargeXw(String chargeAmt) throws IOException {
        // If parsing or encryption throws, chargeAmt is posted as an empty string, since the catch
        // only prints the trace and carries on.
        String amtEncrypted = "";
        try {
            // The key is parsed inline as the second argument, so a parse failure and an
            // encryption failure reach the same catch. The amount is encrypted as the caller's
            // text with no number formatting, so "100" and "100.00" are encrypted as different
            // plaintexts.
            amtEncrypted = RsaUtils.encryptWithPublicKey(chargeAmt,
                    RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("chargeAmt", amtEncrypted) // 充值金额
                .add("v", AppUtils.versionName);

        FormBody body = bodyPost.build();
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/charge")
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

    /** 项目充值 */
    public static String chargeProject(String investId, int couponId) throws IOException {
        // investId goes into the path unchanged, so "abc" gives "rest/my/projects/abc/charge".
        // couponId is always sent as decimal text.
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("coupon_id", String.valueOf(couponId))
                .add("v", AppUtils.versionName);
        // No amount is posted: the body holds only token, coupon_id and v, so a couponId of 0 is
        // still sent, as "0".
        FormBody body = bodyPost.build();
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/projects/" + investId + "/charge")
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

    /** 债权充值 */
    public static String chargeDebt(String investId) throws IOException {
        // Only token and v are posted. Which debt is charged comes only from investId in the path.
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("v", AppUtils.versionName);

        FormBody body = bodyPost.build();
        // Mirrors chargeProject under rest/my/debts without a coupon field; investId "12" gives
        // "rest/my/debts/12/charge".
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/debts/" + investId + "/charge")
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

    /** xw提现, 金额以RSA公钥加密后提交 */
    public static String withdrawXw(String amount) throws IOException {
        // Same fall-through as chargeXw: on any exception withdraw_amount is posted as an empty
        // string.
        String amtEncrypted = "";
        try {
            amtEncrypted = RsaUtils.encryptWithPublicKey(amount,
                    RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The amount goes under withdraw_amount in snake case, whereas chargeXw posts its amount
        // as chargeAmt.
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("withdraw_amount", amtEncrypted)
                .add("v", AppUtils.versionName);

        FormBody body = bodyPost.build();
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/withdraw")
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

    /** 借款人信息补充 */
    public static String getBorrowerAdd() throws IOException {
        // Despite the get prefix this is a POST that carries only token and v; no borrower data is
        // sent by this call.
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("v", AppUtils.versionName);

        FormBody body = bodyPost.build();
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/info/borrowerAdd")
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

    /** xw交易密码 (t=2) */
    public static String getXwPasswordStep2() throws IOException {
        // t=2 is appended after token, so the query reads v, token, t; the helper and the failure
        // handling are those of getXwPassword.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/password?v=" + AppUtils.versionName+"&token=" + AppUtils.token+"&t=2")
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** xw绑定银行卡 (t=2) */
    public static String getBankCardBindStep2() throws IOException {
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/bankCard/bind?v=" + AppUtils.versionName+"&token=" + AppUtils.token+"&t=2")
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** xw解绑银行卡 (t=2) */
    public static String unbindBankCardStep2() throws IOException {
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/bankCard/unbind?v=" + AppUtils.versionName+"&token=" + AppUtils.token+"&t=2")
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** xw更换手机号 (t=2) */
    public static String getXwPhoneStep2() throws IOException {
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/phone?v=" + AppUtils.versionName+"&token=" + AppUtils.token+"&t=2")
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** xw授权页 */
    public static String getXwAuthorization() throws IOException {
        // GETs the same rest/my/xw/authorization path that setXwAuthorization POSTs to; only the
        // HTTP method separates the read from the write.
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/authorization?v=" + AppUtils.versionName+"&token=" + AppUtils.token)
                .build();
        Response httpResponse = execute(httpRequest);
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Unexpected code " + httpResponse);
        } else {
            return httpResponse.body().string();
        }
    }

    /** xw取消授权 */
    public static String cancelXwAuthorization() throws IOException {
        // Carries no amount or time, only token and v, and posts to the /cancel child of the
        // authorization path.
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("v", AppUtils.versionName);

        FormBody body = bodyPost.build();
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/authorization/cancel")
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

    /** xw提交授权 */
    public static String setXwAuthorization(int authAmount, int authTime) throws IOException {
        // Both ints are posted as decimal text, so 5000 and 12 become auth_amount=5000 and
        // auth_time=12; no range check is made here, so zero or negative values are sent as given.
        FormBody.Builder bodyPost = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("v", AppUtils.versionName)
                .add("auth_amount", String.valueOf(authAmount))
                .add("auth_time", String.valueOf(authTime));

        FormBody body = bodyPost.build();
        Request httpRequest = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/authorization")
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
