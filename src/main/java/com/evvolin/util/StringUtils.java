/*
 * Static helpers for throttling repeated events, regex checks of user input, permission checks,
 * building device identifiers, formatting the time and building a PDF viewing intent. The only
 * shared mutable state is the set of lastTime fields. isFastClick is synchronized, so concurrent
 * callers cannot interleave the read and the update of those fields. The device methods read
 * Build, Settings, WifiManager, TelephonyManager and BluetoothAdapter.
 */
package com.evvolin.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evvolin.base.BaseApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StringUtils {

	public static Context getContext() {
		return BaseApplication.getAppContext();
	}

	/**
	 * Ids 0 to 10 each have their own timestamp, and every other id shares lastTime11. All start
	 * at 0, so the first call for any id is allowed.
	 */
	private static long lastTime0;
	private static long lastTime1;
	private static long lastTime2;
	private static long lastTime3;
	private static long lastTime4;
	private static long lastTime5;
	private static long lastTime6;
	private static long lastTime7;
	private static long lastTime8;
	private static long lastTime9;
	private static long lastTime10;
	private static long lastTime11;

	/**
	 * 限制事件的执行频率
	 * 
	 * @param id
	 *            事件ID
	 * @return true:5秒内已触发过，false:可以执行
	 */
	public static synchronized boolean isFastClick(int id) {
		// For example, id 3 allowed at 9000 ms and called again at 12000 ms gives 3000 < 5000, so
		// it returns true. The timestamp is not updated on a rejected call, so the 5-second window
		// counts from the last allowed call. Ids 42 and -1 share one window.
		long now = System.currentTimeMillis();
		long throttleTime = 5000;
		switch (id) {
		case 0:
			if (now - lastTime0 < throttleTime) {
				return true;
			}
			lastTime0 = now;
			break;
		case 1:
			if (now - lastTime1 < throttleTime) {
				return true;
			}
			lastTime1 = now;
			break;
		case 2:
			if (now - lastTime2 < throttleTime) {
				return true;
			}
			lastTime2 = now;
			break;
		case 3:
			if (now - lastTime3 < throttleTime) {
				return true;
			}
			lastTime3 = now;
			break;
		case 4:
			if (now - lastTime4 < throttleTime) {
				return true;
			}
			lastTime4 = now;
			break;
		case 5:
			if (now - lastTime5 < throttleTime) {
				return true;
			}
			lastTime5 = now;
			break;
		case 6:
			if (now - lastTime6 < throttleTime) {
				return true;
			}
			lastTime6 = now;
			break;
		case 7:
			if (now - lastTime7 < throttleTime) {
				return true;
			}
			lastTime7 = now;
			break;
		case 8:
			if (now - lastTime8 < throttleTime) {
				return true;
			}
			lastTime8 = now;
			break;
		case 9:
			if (now - lastTime9 < throttleTime) {
				return true;
			}
			lastTime9 = now;
			break;
		case 10:
			if (now - lastTime10 < throttleTime) {
				return true;
			}
			lastTime10 = now;
			break;
		default:
			if (now - lastTime11 < throttleTime) {
				return true;
			}
			lastTime11 = now;
			break;
		}
		return false;
	}

	/**
	 * 验证登录账号 字母、数字或下划线,6-16位
	 * 
	 * @return true:通过，false:不通过
	 */
	public static boolean isValidUsername(String username) {
		// matches() needs the whole string to fit, so letters, digits or underscore only, 6 to 16
		// characters. A null argument throws NullPointerException.
		Pattern pattern = Pattern.compile("[\\w]{6,16}");
		Matcher matcher = pattern.matcher(username);
		return matcher.matches();
	}

	/**
	 * 验证是否为电话号码
	 * 
	 * @return true:通过，false:不通过
	 */
	public static boolean isValidPhone(String phone) {
		// Exactly 11 digits whose first two are 13 through 19. Prefixes such as a country code,
		// and any spaces, fail.
		Matcher matcher = Pattern.compile(
				"(13|14|15|16|17|18|19)[0-9]{9}").matcher(phone);
		System.out.println(matcher.matches() + "---");
		return matcher.matches();
	}

	/**
	 * 验证是否为银行卡
	 * 
	 * @return true:通过，false:不通过
	 */
	public static boolean isValidBankCard(String cardNumber) {
		// Only the length and digit-only content are checked: 16 to 19 digits.
		Matcher matcher = Pattern.compile("[0-9]{16,19}").matcher(cardNumber);
		System.out.println(matcher.matches() + "---");
		return matcher.matches();
	}

	/**
	 * 验证是否为身份证
	 * 
	 * @return true:通过，false:不通过
	 */
	public static boolean isValidIdCard(String idCard) {
		// Accepts 15 or 18 characters: 14 or 17 digits followed by a digit or x/X.
		Matcher matcher = Pattern.compile("([0-9]{14}|[0-9]{17})([0-9]|[xX])")
				.matcher(idCard);
		System.out.println(matcher.matches() + "---");
		return matcher.matches();
	}

	/**
	 * 移除字符串中的千分位符号
	 */
	public static String removeCommas(String string) {
		// Every comma is removed, so "1,234,567" becomes "1234567". A null argument throws.
		return string.replace(",", "");
	}

	/**
	 * 是否拥有权限permission,比如：android.permission.READ_PHONE_STATE
	 */
	@SuppressLint("NewApi")
	public static boolean hasPermission(Context context, String permission) {
		// From API 23, checkSelfPermission reports the runtime grant. Earlier versions ask
		// PackageManager whether this package holds the permission.
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		} else {
			PackageManager pm = context.getPackageManager();
			if (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 检测字符串是否为空
	 */
	public static Boolean isBlank(String string) {
		if (string == null || string.length() <= 0
				|| string.equals("null")) {
			return true;
		}
		return false;
	}

	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() <= 0;
	}

	/**
	 * 判断是否有读取手机状态的权限
	 */
	private static boolean hasPhoneStatePermission(Context context) {
		int check = context
				.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE");
		return check == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * 获取设备标识码(FINGER_PRINT)
	 */
	public static String getDeviceId(Context context) {
		// "35" is a String, so each following length % 10 is appended as one digit. The result is
		// 15 characters: for example, a BOARD length of 12 contributes "2".
		String m_szBoardID = "35" + Build.BOARD.length() % 10 + Build.BRAND.length()
				% 10 + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10
				+ Build.DISPLAY.length() % 10 + Build.HOST.length() % 10
				+ Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10
				+ Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10
				+ Build.TAGS.length() % 10 + Build.TYPE.length() % 10
				+ Build.USER.length() % 10;

		String m_szAndroidID = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);

		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		String m_szWifi = wm.getConnectionInfo().getMacAddress();

		String m_szBtAdd = null;
		BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		// Devices without a Bluetooth adapter leave m_szBtAdd null, and that null is passed on.
		if (m_BluetoothAdapter != null) {
			m_szBtAdd = m_BluetoothAdapter.getAddress();
		}

		String m_szLongID = null;

		m_szLongID = DeviceIdUtils.generate(null, m_szBoardID, m_szAndroidID, m_szWifi, m_szBtAdd);

		return m_szLongID;

	}

	/**
	 * 获取设备信息(DEVICE_INFO)
	 */
	public static String getDeviceInfoJson(Context context) {
		try {
			JSONObject deviceInfoJson = new JSONObject();
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = null;
			// The grant is checked first, and a SecurityException is still caught, so a refused
			// read only leaves device_id null.
			if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
				try {
					device_id = tm.getDeviceId();
				} catch (SecurityException e) {
					device_id = null;
				}
			}

			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			String mac = wm.getConnectionInfo().getMacAddress();
			deviceInfoJson.put("mac", mac);

			// Fallback order: telephony device id, then MAC (below API 23 only), then ANDROID_ID.
			if (TextUtils.isEmpty(device_id) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				device_id = mac;
			}

			// TextUtils.isEmpty treats both null and "" as empty. ANDROID_ID is the last fallback.
			if (TextUtils.isEmpty(device_id)) {
				device_id = Settings.Secure.getString(
						context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}

			deviceInfoJson.put("device_id", device_id);

			return deviceInfoJson.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 获得当前时间
	 * 
	 * @return 输出当前的小时分钟与秒,格式为HH-mm-ss
	 */
	public static String getCurrentTime() {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. At
		// 14:05:09 the result is "14-05-09".
		SimpleDateFormat df = new SimpleDateFormat("HH-mm-ss");
		return df.format(new Date());
	}

	/**
	 * 是否6.0以上系统
	 */
	public static boolean isMarshmallowOrAbove() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
	}

	/**
	 * 获取用Adobe Reader打开pdf文件的Intent
	 */
	public static Intent buildPdfIntent(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Android 7 and later refuse a file: URI that leaves the app, so the reader gets a
		// content: URI from the app's FileProvider and the right to read it.
		Context context = BaseApplication.getAppContext();
		// The authority must match a FileProvider declared by the app. getUriForFile throws
		// IllegalArgumentException for a file outside the provider's configured paths.
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
		intent.setDataAndType(uri, "application/pdf");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The component makes the intent explicit, so starting it fails with
		// ActivityNotFoundException when that package is not installed.
		intent.setComponent(new ComponentName("com.adobe.reader",
				"com.adobe.reader.AdobeReader"));
		return intent;
	}
}
