/*
 * Converts text to pinyin initials for grouping contacts. getPinyin keeps ASCII characters and
 * passes every other character to initial, which encodes it as GB2312 and finds its letter by
 * range search in STARTS. Characters with no matching range come back unchanged.
 */
package com.evvolin.util;

/**
 * 汉字转拼音首字母（GB2312 一级汉字按拼音排列，按编码区间取首字母）
 */
public class ContactHelper {
	/**
	 * Created eagerly; the class keeps no mutable state, so the one instance can be shared.
	 */
	private static final ContactHelper INSTANCE = new ContactHelper();
	/**
	 * Twenty-three letters, one per start in STARTS; STARTS has one more entry, used as the upper
	 * bound of the last range.
	 */
	private static final char[] LETTERS = "abcdefghjklmnopqrstwxyz".toCharArray();
	private static final int[] STARTS = {0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
			0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9,
			0xD4D1, 0xD7FA};

	public static ContactHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * 每个汉字换成拼音首字母，其他字符不变；空名字为 "#"
	 */
	public String getPinyin(String text) {
		// Null and empty both give "#", which EntryComparator sorts after all letters.
		if (text == null || text.length() == 0) {
			return "#";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			// Characters below 0x80 are copied as they are, so "Ab1" stays "Ab1".
			sb.append(c < 0x80 ? c : initial(c));
		}
		return sb.toString();
	}

	private char initial(char c) {
		try {
			byte[] b = String.valueOf(c).getBytes("GB2312");
			// Joins the two GB2312 bytes into one int: bytes 0xB0 and 0xC5 give 0xB0C5; a one-byte
			// result leaves the low byte 0.
			int code = ((b[0] & 0xFF) << 8) | (b.length > 1 ? b[1] & 0xFF : 0);
			// Scans from the last start downward, so the first start not above code wins: a code
			// equal to STARTS[1] skips every higher start and returns LETTERS[1]; a code at or
			// above STARTS[23] matches none.
			for (int i = LETTERS.length - 1; i >= 0; i--) {
				if (code >= STARTS[i] && code < STARTS[LETTERS.length]) {
					return LETTERS[i];
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached when code is outside every range or the charset is missing; the character is
		// kept as it is.
		return c;
	}
}
