package com.evvolin.api;

import com.evvolin.base.HttpHelper;
import com.evvolin.util.AppUtils;
import com.evvolin.util.RsaUtils;

import java.io.IOException;
import java.security.PublicKey;

import okhttp3.aa;
import okhttp3.ac;
import okhttp3.s;

/**
 * Account, address, bank and risk-assessment calls against paths under AppUtils.BASE_URL. Every
 * method returns the server's reply as a string and attaches AppUtils.emptyString as "token" and
 * AppUtils.cachedString as "v".
 */
public class AccountApi extends HttpHelper {

    /**
     * Reads go through the inherited execute helper, with token and v appended to the query string
     * unencoded.
     */
    public static String getIdAuth() throws IOException {
        aa request = new aa.a_2().a(AppUtils.BASE_URL + "rest/my/info/idAuth?v=" + AppUtils.cachedString + "&token=" + AppUtils.emptyString).d();
        ac response = execute(request);
        // When this check does not pass, no text is returned and the IOException message carries
        // the response's string form.
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * Only the name and ID code are encrypted before sending. The result is the server's reply
     * text.
     */
    public static String submitIdAuth(String realName, String idCode) throws IOException {
        String realNameEncrypt = "";
        String idCodeEncrypt = "";
        try {
            // The key is parsed again on every call. The same literal appears in six methods, so a
            // key change must touch all of them.
            PublicKey publicKey = RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB");
            realNameEncrypt = RsaUtils.encryptWithPublicKey(realName, publicKey);
            idCodeEncrypt = RsaUtils.encryptWithPublicKey(idCode, publicKey);
        } catch (Exception e) {
            // Failures are printed and not rethrown, so the request is still sent. Any field not
            // yet encrypted stays empty: if idCode's encryption throws, real_name goes out
            // encrypted and id_code goes out as "".
            e.printStackTrace();
        }

        // Field names here are what the server reads, so renaming a key changes what it receives.
        s formBody = new s.a_2()
                .a("token", AppUtils.emptyString)
                .a("real_name", realNameEncrypt)
                .a("id_code", idCodeEncrypt)
                .a("v", AppUtils.cachedString)
                .a();

        aa request = new aa.a_2()
                .a(AppUtils.BASE_URL + "rest/my/info/idAuth")
                .a(formBody)
                .d();

        // Writes call client directly instead of the execute helper the reads use.
        ac response = client.a(request).b();
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    public static String getProfile() throws IOException {
        aa request = new aa.a_2().a(AppUtils.BASE_URL + "rest/my/info/profile?v=" + AppUtils.cachedString + "&token=" + AppUtils.emptyString).d();
        ac response = execute(request);
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * Only the emergency contact and phone are encrypted. Email, address and post code are sent as
     * given, with the same empty-on-failure behaviour for the two encrypted fields.
     */
    public static String updateProfile(String email, String address, String postCode, String emergencyContact, String emergencyPhone) throws IOException {
        String emergencyContactEncrypt = "";
        String emergencyPhoneEncrypt = "";
        try {
            PublicKey publicKey = RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB");
            emergencyContactEncrypt = RsaUtils.encryptWithPublicKey(emergencyContact, publicKey);
            emergencyPhoneEncrypt = RsaUtils.encryptWithPublicKey(emergencyPhone, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        s formBody = new s.a_2()
                .a("token", AppUtils.emptyString)
                .a("email", email)
                .a("address", address)
                .a("post_code", postCode)
                .a("emergency_contact", emergencyContactEncrypt)
                .a("emergency_phone", emergencyPhoneEncrypt)
                .a("v", AppUtils.cachedString)
                .a();

        aa request = new aa.a_2()
                .a(AppUtils.BASE_URL + "rest/my/info/profile")
                .a(formBody)
                .d();

        ac response = client.a(request).b();
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    public static String getAddresses() throws IOException {
        aa request = new aa.a_2().a(AppUtils.BASE_URL + "rest/my/info/addresses?v=" + AppUtils.cachedString + "&token=" + AppUtils.emptyString).d();
        ac response = execute(request);
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * contactDesc and contactPostCode are sent as given. default_status is always "1", so every
     * added address is submitted with that value.
     */
    public static String addAddress(String contactName, String contactPhone, String contactAddress, String contactDesc, String contactPostCode) throws IOException {
        String contactNameEncrypt = "";
        String contactPhoneEncrypt = "";
        try {
            PublicKey publicKey = RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB");
            contactNameEncrypt = RsaUtils.encryptWithPublicKey(contactName, publicKey);
            contactPhoneEncrypt = RsaUtils.encryptWithPublicKey(contactPhone, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        s formBody = new s.a_2()
                .a("token", AppUtils.emptyString)
                .a("contact_name", contactNameEncrypt)
                .a("contact_phone", contactPhoneEncrypt)
                .a("contact_address", contactAddress)
                .a("contact_post_code", contactPostCode)
                .a("contact_desc", contactDesc)
                .a("default_status", "1")
                .a("v", AppUtils.cachedString)
                .a();

        aa request = new aa.a_2()
                .a(AppUtils.BASE_URL + "rest/my/info/addresses")
                .a(formBody)
                .d();

        ac response = client.a(request).b();
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * Same fields as addAddress, except postCode fills contact_post_code. The address is chosen by
     * addressId in the path, not by a form field.
     */
    public static String updateAddress(String contactName, String contactPhone, String contactAddress, String contactDesc, int addressId, String postCode) throws IOException {
        String contactNameEncrypt = "";
        String contactPhoneEncrypt = "";
        try {
            PublicKey publicKey = RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB");
            contactNameEncrypt = RsaUtils.encryptWithPublicKey(contactName, publicKey);
            contactPhoneEncrypt = RsaUtils.encryptWithPublicKey(contactPhone, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        s formBody = new s.a_2()
                .a("token", AppUtils.emptyString)
                .a("contact_name", contactNameEncrypt)
                .a("contact_phone", contactPhoneEncrypt)
                .a("contact_address", contactAddress)
                .a("contact_post_code", postCode)
                .a("contact_desc", contactDesc)
                .a("default_status", "1")
                .a("v", AppUtils.cachedString)
                .a();

        // For example, addressId 42 gives ".../rest/my/info/addresses/42".
        aa request = new aa.a_2()
                .a(AppUtils.BASE_URL + "rest/my/info/addresses/" + addressId)
                .a(formBody)
                .d();

        ac response = client.a(request).b();
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * The form carries only token and v. Which address changes is decided solely by the id in the
     * path, e.g. ".../addresses/42/status".
     */
    public static String changeAddressStatus(int addressId) throws IOException {
        s formBody = new s.a_2()
                .a("token", AppUtils.emptyString)
                .a("v", AppUtils.cachedString)
                .a();

        aa request = new aa.a_2()
                .a(AppUtils.BASE_URL + "rest/my/info/addresses/" + addressId + "/status")
                .a(formBody)
                .d();

        ac response = client.a(request).b();
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * Same shape as changeAddressStatus but ending in "/delete". No confirmation is asked here.
     */
    public static String deleteAddress(int addressId) throws IOException {
        s formBody = new s.a_2()
                .a("token", AppUtils.emptyString)
                .a("v", AppUtils.cachedString)
                .a();

        aa request = new aa.a_2()
                .a(AppUtils.BASE_URL + "rest/my/info/addresses/" + addressId + "/delete")
                .a(formBody)
                .d();

        ac response = client.a(request).b();
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    public static String getBanks() throws IOException {
        aa request = new aa.a_2().a(AppUtils.BASE_URL + "rest/my/banks?v=" + AppUtils.cachedString + "&token=" + AppUtils.emptyString).d();
        ac response = execute(request);
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * Only bankCode is encrypted, and it is sent under the name bank_card_code. bank_default is
     * always "1".
     */
    public static String addBank(String bankName, String bankCode, String bankAddress, String bankCity, String bankProv) throws IOException {
        String bankCodeEncrypt = "";
        try {
            PublicKey publicKey = RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB");
            bankCodeEncrypt = RsaUtils.encryptWithPublicKey(bankCode, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        s formBody = new s.a_2()
                .a("token", AppUtils.emptyString)
                .a("bank_name", bankName)
                .a("bank_card_code", bankCodeEncrypt)
                .a("bank_address", bankAddress)
                .a("bank_city", bankCity)
                .a("bank_prov", bankProv)
                .a("bank_default", "1")
                .a("v", AppUtils.cachedString)
                .a();

        aa request = new aa.a_2()
                .a(AppUtils.BASE_URL + "rest/my/banks")
                .a(formBody)
                .d();

        ac response = client.a(request).b();
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * Unlike the address paths, the id sits directly under rest/my, e.g. bankId 7 gives
     * ".../rest/my/7/setBank".
     */
    public static String setDefaultBank(int bankId) throws IOException {
        s formBody = new s.a_2()
                .a("token", AppUtils.emptyString)
                .a("v", AppUtils.cachedString)
                .a();

        aa request = new aa.a_2()
                .a(AppUtils.BASE_URL + "rest/my/" + bankId + "/setBank")
                .a(formBody)
                .d();

        ac response = client.a(request).b();
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * Same path pattern as setDefaultBank, ending in "/deleteBank".
     */
    public static String deleteBank(int bankId) throws IOException {
        s formBody = new s.a_2()
                .a("token", AppUtils.emptyString)
                .a("v", AppUtils.cachedString)
                .a();

        aa request = new aa.a_2()
                .a(AppUtils.BASE_URL + "rest/my/" + bankId + "/deleteBank")
                .a(formBody)
                .d();

        ac response = client.a(request).b();
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    public static String getRiskInfo() throws IOException {
        aa request = new aa.a_2().a(AppUtils.BASE_URL + "rest/my/info/risk?v=" + AppUtils.cachedString + "&token=" + AppUtils.emptyString).d();
        ac response = execute(request);
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * Separate from getRiskInfo, which reads rest/my/info/risk.
     */
    public static String getRiskTesting() throws IOException {
        aa request = new aa.a_2().a(AppUtils.BASE_URL + "rest/my/info/risk/testing?v=" + AppUtils.cachedString + "&token=" + AppUtils.emptyString).d();
        ac response = execute(request);
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * scores must hold at least 20 entries, and scores[i] is sent as field a(i+1): scores[0]=3
     * becomes a1=3. Fewer entries throw ArrayIndexOutOfBoundsException before any request is made.
     * Extra entries are ignored, and a null array throws NullPointerException.
     */
    public static String submitRiskInfo(int[] scores) throws IOException {
        s formBody = new s.a_2()
                .a("token", AppUtils.emptyString)
                .a("a1", String.valueOf(scores[0]))
                .a("a2", String.valueOf(scores[1]))
                .a("a3", String.valueOf(scores[2]))
                .a("a4", String.valueOf(scores[3]))
                .a("a5", String.valueOf(scores[4]))
                .a("a6", String.valueOf(scores[5]))
                .a("a7", String.valueOf(scores[6]))
                .a("a8", String.valueOf(scores[7]))
                .a("a9", String.valueOf(scores[8]))
                .a("a10", String.valueOf(scores[9]))
                .a("a11", String.valueOf(scores[10]))
                .a("a12", String.valueOf(scores[11]))
                .a("a13", String.valueOf(scores[12]))
                .a("a14", String.valueOf(scores[13]))
                .a("a15", String.valueOf(scores[14]))
                .a("a16", String.valueOf(scores[15]))
                .a("a17", String.valueOf(scores[16]))
                .a("a18", String.valueOf(scores[17]))
                .a("a19", String.valueOf(scores[18]))
                .a("a20", String.valueOf(scores[19]))
                .a("v", AppUtils.cachedString)
                .a();

        aa request = new aa.a_2()
                .a(AppUtils.BASE_URL + "rest/my/info/risk")
                .a(formBody)
                .d();

        ac response = client.a(request).b();
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * Both values are passed through unchanged, so the caller must already have them in the
     * server's expected format.
     */
    public static String submitRiskTesting(String riskScores, String riskType) throws IOException {
        s formBody = new s.a_2()
                .a("token", AppUtils.emptyString)
                .a("risk_scores", riskScores)
                .a("risk_type", riskType)
                .a("v", AppUtils.cachedString)
                .a();

        aa request = new aa.a_2()
                .a(AppUtils.BASE_URL + "rest/my/info/risk/testing")
                .a(formBody)
                .d();

        ac response = client.a(request).b();
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * file is sent as an ordinary text field holding whatever string the caller passes.
     */
    public static String uploadAvatar(String file) throws IOException {
        s formBody = new s.a_2()
                .a("token", AppUtils.emptyString)
                .a("file", file)
                .a("v", AppUtils.cachedString)
                .a();

        aa request = new aa.a_2()
                .a(AppUtils.BASE_URL + "rest/my/info/avatar")
                .a(formBody)
                .d();

        ac response = client.a(request).b();
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * Name and ID code are encrypted as in submitIdAuth. The two card values are sent unchanged.
     */
    public static String submitIdAuthPhoto(String realName, String idCode, String cardPros, String cardCons) throws IOException {
        String realNameEncrypt = "";
        String idCodeEncrypt = "";
        try {
            PublicKey publicKey = RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB");
            realNameEncrypt = RsaUtils.encryptWithPublicKey(realName, publicKey);
            idCodeEncrypt = RsaUtils.encryptWithPublicKey(idCode, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        s formBody = new s.a_2()
                .a("token", AppUtils.emptyString)
                .a("v", AppUtils.cachedString)
                .a("real_name", realNameEncrypt)
                .a("id_code", idCodeEncrypt)
                .a("card_pros", cardPros)
                .a("card_cons", cardCons)
                .a();

        aa request = new aa.a_2()
                .a(AppUtils.BASE_URL + "rest/my/info/idAuthPhoto")
                .a(formBody)
                .d();

        ac response = client.a(request).b();
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

}
