/*
 * Builds a device identifier by joining the given parts, skipping nulls, and hashing the UTF-8
 * text with MD5 into 32 lowercase hex digits.
 */
package com.evvolin.util;

import java.security.MessageDigest;

public class DeviceIdUtils {

	/**
	 * 由设备信息生成标识：非空各项连接后的 MD5（32 位小写十六进制）
	 */
	public static String generate(String... parts) {
		StringBuilder text = new StringBuilder();
		for (String part : parts) {
			// Null parts are skipped, so ("a", null, "b") hashes the same text as ("a", "b").
			if (part != null) {
				text.append(part);
			}
		}
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"))) {
				// Setting bit 0x100 forces three hex digits, and dropping the first keeps a
				// leading zero: byte 0x0A gives "10a", then "0a".
				hex.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
