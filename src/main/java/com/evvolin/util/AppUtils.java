/*
 * Static helpers shared by the rest of the app: session values (server base address, token,
 * version name, login and splash flags) and server result codes live in mutable static fields,
 * while the methods cover token storage in the "user_config" preferences, version lookup, phone
 * dialing, amount parsing and formatting, file download and zipping, ListView sizing, unit
 * conversion, null-safe emptiness checks, regex image spans and GZIP text handling. readText peeks
 * at the first two bytes through bytesToShort to choose between GZIP and plain UTF-8 reading. The
 * static fields have no synchronization, so callers share them across threads as they are.
 */
package com.evvolin.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvolin.BuildConfig;
import com.evvolin.base.BaseApplication;
import com.evvolin.base.HttpHelper;
import com.evvolin.view.TwoButtonDialog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.Request;
import okhttp3.Response;

public class AppUtils {

	public static final String TAG = "a";

	/**
	 * Read once when the class is initialized; setting the system property afterwards has no
	 * effect, and a local default is used when it is absent.
	 */
	public static final String BASE_URL = System.getProperty("evvolin.base_url", "http://127.0.0.1:8090/");
	// 请求参数 v（版本名）与 token（未登录时为 ""）
	public static String versionName = BuildConfig.VERSION_NAME;
	/**
	 * getToken and saveToken work on the persisted copy only and never touch this field, so
	 * callers must keep the two in step themselves.
	 */
	public static String token = "";
	public static boolean loggedIn;
	public static boolean debugMode;
	// 启动页状态：splashState 首次显示启动页后置为 FLAG_ONE
	public static final int SPLASH_NOT_SHOWN = 0;
	public static int splashState = SPLASH_NOT_SHOWN;

	// result_code
	public static final int STATUS_OK = 0, FLAG_ONE = 1, FLAG_TWO = 2, WX_UNBOUND_CODE = 3,
			CODE_NEED_XW = 5, CODE_NEED_XW_PASSWORD = 6, CODE_OWN_DEBT = 10, CODE_AUTHORIZATION_REQUIRED = 14,
			CODE_AUTHORIZATION_OFFERED = 15, CODE_NO_RISK_TEST = 16, CODE_RETAKE_RISK_TEST = 17, CODE_OVER_SINGLE_LIMIT = 18,
			CODE_OVER_TOTAL_LIMIT = 19, CODE_INSUFFICIENT_BALANCE = 20, CODE_WITHDRAW_DISABLED = 21,
			STATUS_BAD_REQUEST = 400, STATUS_UNAUTHORIZED = 401, STATUS_NOT_FOUND = 404;

	/**
	 * Values are ARGB, so the top byte is alpha: 0xFF is opaque and 0x99 gives the translucent
	 * dark overlay.
	 */
	public static final int COLOR_GREEN = 0xFF43A047, COLOR_DARK_GREEN = 0xFF2E7D32, COLOR_ORANGE = 0xFFFB8C00,
			COLOR_RED = 0xFFE53935, COLOR_DARK_RED = 0xFFC62828, COLOR_LIGHT_RED = 0xFFFFEBEE,
			COLOR_SHADOW = 0xFF999999, COLOR_LIGHT_GRAY = 0xFFBDBDBD, COLOR_WHITE = 0xFFFFFFFF,
			COLOR_TRANSLUCENT_DARK = 0x99000000;

	public static String getToken(Context context) {
		// Returns "" when nothing has been saved, the same value the static token field starts
		// with.
		return context.getSharedPreferences("user_config", Context.MODE_PRIVATE).getString("token", "");
	}

	public static void saveToken(Context context, String token) {
		// apply() writes to disk in the background but updates the in-memory preferences at once,
		// so a following getToken already sees the new value.
		context.getSharedPreferences("user_config", Context.MODE_PRIVATE).edit().putString("token", token).apply();
	}

	public static String getVersionName(Context context) {
		try {
			// Asks the package manager for this app's own installed version; the build constant is
			// used only if that lookup fails.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return BuildConfig.VERSION_NAME;
		}
	}

	// 版本名去掉点后的数字，如 "2019.02.21" 为 20190221（与服务器返回的 v 比较）
	public static int getVersionNumber(Context context) {
		try {
			// Any character other than digits and dots makes parseInt throw, as does a value
			// beyond int range, so "1.2-beta" becomes "12-beta" and yields 0.
			return Integer.parseInt(getVersionName(context).replace(".", ""));
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			// Flag 0 requests no extra package details; absence is signalled only by
			// NameNotFoundException.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 确认后拨打 TextView 中的号码
	public static void showCallDialog(final Context context, TextView phoneView) {
		// The number is captured when the dialog is built, so later edits to the view do not
		// change what is dialed; ACTION_DIAL opens the dialer and leaves placing the call to the
		// user.
		final String phone = phoneView.getText().toString();
		new TwoButtonDialog.Builder(context).setTitle("拨打电话").setMessage(phone)
				.setPositiveButton("拨打", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	// 金额文本（可含千分位）转 BigDecimal，还没有数字时（""、","、"."）为 0，不是数字时返回 null
	public static BigDecimal parseDecimal(String text) {
		String number = StringUtils.removeCommas(text);
		try {
			// Example: "." becomes "0" and gives 0, while "abc" or "-" make the BigDecimal
			// constructor throw and give null.
			return new BigDecimal(number.isEmpty() || number.equals(".") ? "0" : number);
		} catch (Exception e) {
			return null;
		}
	}

	// 整数字符串加千分位，如 "1234567" 为 "1,234,567"
	public static String formatThousands(String digits) {
		// The lookahead puts a comma after a digit only when a whole number of three-digit groups
		// follows up to the end; in "1234.56" the dot breaks every run, so nothing is grouped.
		return digits.replaceAll("(\\d)(?=(\\d{3})+$)", "$1,");
	}

	// 阻塞下载到应用的外部文件目录，须在子线程调用
	public static File downloadFile(String url, String name) throws IOException {
		Response response = HttpHelper.execute(new Request.Builder().url(url).build());
		if (!response.isSuccessful()) {
			response.close();
			// Closing first releases the connection, since the body is never read on this path.
			throw new IOException("Unexpected code " + response);
		}
		File file = new File(BaseApplication.getAppContext().getExternalFilesDir(null), name);
		// An existing file with the same name is truncated and overwritten.
		FileOutputStream out = new FileOutputStream(file);
		try {
			// bytes() loads the whole body into memory before writing, so the download size is
			// bounded by the heap.
			out.write(response.body().bytes());
		} finally {
			out.close();
		}
		return file;
	}

	// 把选中的文件打包为缓存目录下的 apply.zip；失败时删除它，调用方读取时即得到 FileNotFoundException
	public static File createApplyZip(ArrayList<String> paths) {
		// The name is fixed, so each call replaces the zip from the previous call.
		File zip = new File(BaseApplication.getAppContext().getCacheDir(), "apply.zip");
		byte[] buffer = new byte[4096];
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
			try {
				for (String path : paths) {
					// Entries use only the base file name; two paths with the same name give a
					// duplicate entry, whose ZipException lands in the catch below and deletes the
					// zip.
					out.putNextEntry(new ZipEntry(new File(path).getName()));
					FileInputStream in = new FileInputStream(path);
					try {
						for (int n; (n = in.read(buffer)) > 0; ) {
							out.write(buffer, 0, n);
						}
					} finally {
						in.close();
					}
					out.closeEntry();
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			// The returned File still points at this path, now without a file behind it.
			zip.delete();
		}
		return zip;
	}

	// 按所有子项的高度设置 ListView 高度（嵌在 ScrollView 中时用）
	public static void setListViewHeightByChildren(ListView listView) {
		setListViewHeight(listView, 0);
	}

	// 同上，子项按 ListView 的宽度（未布局时按屏幕宽度）测量，多行文字也计入
	public static void setListViewHeightByWidth(ListView listView) {
		// Before layout the view reports width 0, so the screen width stands in as the limit.
		int width = listView.getWidth() > 0 ? listView.getWidth() : listView.getResources().getDisplayMetrics().widthPixels;
		setListViewHeight(listView, View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST));
	}

	private static void setListViewHeight(ListView listView, int widthSpec) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// A height spec of 0 is UNSPECIFIED, so each item takes its natural height; the width
			// spec of 0 used by setListViewHeightByChildren is also unspecified, so wrapping text
			// is measured as a single line.
			item.measure(widthSpec, 0);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between items: 3 items of 40 px with a 1 px divider give 120 + 2 = 122
		// px, and an empty adapter gives 0 rather than -1 divider. The list's own padding is not
		// added.
		params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}

	public static void setLinearChildrenVisibility(LinearLayout layout, int visibility) {
		// Only direct children are changed; grandchildren keep their own visibility.
		layout.setVisibility(visibility);
		for (int i = 0; i < layout.getChildCount(); i++) {
			layout.getChildAt(i).setVisibility(visibility);
		}
	}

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
		// Example: 10 px at density 3 gives 3.33 + 0.5, truncated to 3 dp.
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

	public static boolean isBlank(CharSequence str) {
		// trim drops characters up to the space character, so "  \n" counts as blank.
		return str == null || str.toString().trim().length() <= 0;
	}

	public static boolean hasAtLeast(Object[] objects, int length) {
		// A null array gives false even for a length of 0.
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
		// getBytes uses the platform default charset; ISO-8859-1 then maps each compressed byte to
		// one char, so decompress can recover the exact bytes.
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
		// Undoes the byte-to-char mapping of compress; the text itself is then decoded with the
		// default charset, matching what compress encoded.
		return readGzipStream(new ByteArrayInputStream(str.getBytes("ISO-8859-1")));
	}

	/**
	 * 读取 GZIP 流并解压为字符串
	 */
	public static String readGzipStream(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The GZIPInputStream constructor reads the header at once and throws if the data is not
		// GZIP; neither stream is closed here, so the caller owns in.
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
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] rawBuffer = new byte[4096];
		int readSize = 0;
		while ((readSize = inputStream.read(rawBuffer)) != -1) {
			bytes.write(rawBuffer, 0, readSize);
		}
		// Decodes with the platform default charset; the stream is left open for the caller to
		// close.
		return bytes.toString();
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
			// An empty stream returns -1 and takes the plain path, giving "".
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

			// Both paths decode as UTF-8; on any exception the text read so far is kept and
			// returned, so a corrupt stream yields partial text rather than an error.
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
