/*
 * Checks whether the WeChat client is present and recent enough for the SDK, and stores the
 * refresh token in the private preferences file "wx_config". The check first asks the SDK, then
 * falls back to scanning the installed package names.
 */
package com.evvolin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;

/**
 * 微信工具类: 检测微信客户端、存取refresh_token
 */
public class WxUtils {

	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	public static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";
	/** 微信网页接口根地址（设置 evvolin.wx_api_url） */
	public static final String API_URL = System.getProperty("evvolin.wx_api_url", "https://api.weixin.qq.com/");

	/**
	 * Replaced on every isWeChatAvailable call, so it holds the API object from the most recent
	 * check.
	 */
	private static IWXAPI wxApi;

	/**
	 * 获取微信sdk接口实体，判断是否安装了微信客户端
	 */
	public static boolean isWeChatAvailable(Context mContext) {

		wxApi = WXAPIFactory.createWXAPI(mContext, APP_ID);

		boolean isAppInstalled = wxApi.isWXAppInstalled();
		boolean isAppSupported = wxApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.MIN_SDK_INT;

		if (isAppInstalled && isAppSupported) {
			return true;
		} else {
			// 第一种检测失败后的方法
			final PackageManager packageManager = mContext.getPackageManager();// 获取packagemanager
			final List<PackageInfo> pinfo = packageManager
					.getInstalledPackages(0);// 获取所有已安装程序的包信息
			if (pinfo != null) {
				for (int i = 0; i < pinfo.size(); i++) {
					final String pn = pinfo.get(i).packageName;
					if (pn.equalsIgnoreCase("com.tencent.mm")) {
						return true;
					}
				}
			} else {
				return false;
			}
			return false;
		}
	}

	/**
	 * 获取token
	 * 
	 * @return token值
	 */
	public static String getRefreshToken(Context context) {
		SharedPreferences map = context.getSharedPreferences("wx_config",
				Context.MODE_PRIVATE);
		// Returns "" when no token has been saved.
		return map.getString("refresh_token", "");
	}

	/**
	 * 存储token
	 */
	public static void saveRefreshToken(Context context, String token) {

		SharedPreferences map = context.getSharedPreferences("wx_config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = map.edit();
		editor.putString("refresh_token", token);
		// apply writes to disk in the background, but the in-memory value updates at once, so an
		// immediate getRefreshToken sees the new token.
		editor.apply();

	}
}
