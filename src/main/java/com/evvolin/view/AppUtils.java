package com.evvolin.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class AppUtils {

	public static final String TAG = "a";

	public static float getScaledDensity(Context context) {
		return context.getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * dp转换为px
	 */
	public static int dp2px(Context context, float dpVale) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds positive results to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5
		// px. The other conversions round the same way.
		return (int) (dpVale * scale + 0.5f);
	}

	/**
	 * px转换dp
	 */
	public static int px2dp(Context context, float pxVale) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxVale / scale + 0.5f);
	}

	/**
	 * px转换sp
	 */
	public static int px2sp(Context context, float pxVale) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxVale / fontScale + 0.5f);
	}

	/**
	 * sp转px
	 */
	public static int sp2px(Context context, float spVale) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spVale * fontScale + 0.5f);
	}

	public static boolean isEmpty(Collection<?> col) {
		return col == null || col.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length <= 0;
	}

	public static boolean isEmpty(int[] array) {
		return array == null || array.length <= 0;
	}

	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() <= 0;
	}

	public static boolean isBlank(CharSequence str) {
		return str == null || str.toString().trim().length() <= 0;
	}

	public static boolean hasAtLeast(Object[] objects, int length) {
		return objects != null && objects.length >= length;
	}

	public static boolean hasAtLeast(int[] objects, int length) {
		return objects != null && objects.length >= length;
	}

	/**
	 * 将匹配正则的文本替换为 Drawable 图片
	 */
	public static SpannableString addImageSpan(CharSequence sequence,
			String regular, Drawable drawable) {
		SpannableString ss;
		// An existing SpannableString is reused, so spans are added to the caller's object in
		// place.
		if (sequence instanceof SpannableString) {
			ss = (SpannableString) sequence;
		} else {
			ss = new SpannableString(sequence);
		}
		// An invalid pattern is logged and the text is returned without new spans.
		try {
			Pattern pattern = Pattern.compile(regular);
			Matcher matcher = pattern.matcher(ss);
			while (matcher.find()) {
				ImageSpan span = new ImageSpan(drawable);
				String tag = matcher.group();
				// start plus group length equals matcher.end(). Every match gets its own ImageSpan
				// sharing the same Drawable.
				ss.setSpan(span, matcher.start(), matcher.start() + tag.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return ss;
	}

	/**
	 * GZIP 压缩字符串
	 */
	public static String compress(String str) throws IOException {
		// Null and empty input are returned unchanged; decompress does the same.
		if (str == null || str.length() == 0) {
			return str;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(str.getBytes());
		gzip.close();
		return out.toString("ISO-8859-1");
	}

	/**
	 * GZIP 解压字符串
	 */
	public static String decompress(String str) throws IOException {
		if (str == null || str.length() == 0) {
			return str;
		}
		return readGzipStream(new ByteArrayInputStream(str.getBytes("UTF-8")));
	}

	/**
	 * 读取 GZIP 流并解压为字符串
	 */
	public static String readGzipStream(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPInputStream ungzip = new GZIPInputStream(in);
		byte[] buffer = new byte[256];
		int n = 0;
		while ((n = ungzip.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		// Decodes with the platform default charset.
		return out.toString();
	}

	public static String readStream(InputStream inputStream) throws IOException {
		StringBuffer sb = new StringBuffer();
		byte[] rawBuffer = new byte[4096];
		int readSize = 0;
		while ((readSize = inputStream.read(rawBuffer)) != -1) {
			sb.append(new String(rawBuffer, 0, readSize));
		}
		return sb.toString();
	}

	/**
	 * 读取文本，若为 GZIP 数据则先解压
	 */
	public static String readText(InputStream inputStream) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedInputStream in = new BufferedInputStream(inputStream);
			// 读取前两个字节判断是否为 GZIP 数据
			in.mark(2);
			byte[] head = new byte[2];
			int has = in.read(head);
			in.reset();

			InputStream gn = null;
			if (has != -1) {
				int h = bytesToShort(head);
				// Example: bytes 0x1f, 0x8b give 0x1f00 | 0x8b = 0x1f8b. A one-byte stream leaves
				// head[1] at 0 and never matches.
				if (h == 0x1f8b) {// GZIP 文件头
					gn = new GZIPInputStream(in);
				}
			}

			if (gn == null) {
				gn = in;
			}

			InputStreamReader reader = new InputStreamReader(gn, "utf-8");
			int size = 0;
			char[] c = new char[100];
			while ((size = reader.read(c)) > 0) {
				sb.append(c, 0, size);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return sb.toString();
	}

	private static int bytesToShort(byte[] b) {
		int s = 0;
		// Only the second byte is masked. A first byte of 0x80 or above sign-extends and gives a
		// negative result.
		int s0 = b[0] << 8;
		int s1 = b[1] & 0xFF;
		s = s0 | s1;
		return s;
	}
}
