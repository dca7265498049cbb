package com.evvolin.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption of form fields. The setting evvolin.rsa_public_key (Base64 X.509), when given,
 * replaces the key the caller passes.
 */
public class RsaUtils {

	public static PublicKey parsePublicKey(String base64Key) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT)));
	}

	public static String encryptWithPublicKey(String text, PublicKey publicKey) throws Exception {
		String setting = System.getProperty("evvolin.rsa_public_key");
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, setting != null ? parsePublicKey(setting) : publicKey);
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
