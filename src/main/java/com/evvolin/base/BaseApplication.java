/*
 * Application class that prepares process-wide services and state before any screen runs. onCreate
 * installs the share and analytics SDKs, registers the connectivity receiver that BaseActivity
 * listens to, sets up push in the main process, and registers WeChat. Activity lifecycle callbacks
 * record when the app goes to the background, and a return after more than five minutes triggers
 * refreshToken. refreshToken queries the server on a worker thread and posts the ApiResponse to a
 * Handler, whose handleApiResponse updates the token and login flag in AppUtils. Static fields and
 * the nested ActivityStack hold the shared context, network type, message handler and list of live
 * activities.
 */
package com.evvolin.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.evvolin.api.UserApi;
import com.evvolin.model.ApiResponse;
import com.evvolin.receiver.LeMessageReceiver;
import com.evvolin.receiver.NetBroadcastReceiver;
import com.evvolin.util.AppUtils;
import com.evvolin.util.NetworkUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.util.WxUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseApplication extends Application {
	private String TAG = "BaseApplication";  //LOG的调试标志

	/**
	 * Assigned in onCreate; getInstance is an instance method, so callers already need a
	 * BaseApplication to reach it.
	 */
	private static BaseApplication instance;  //application的初始实例
	private static Context appContext;    //操作应用程序的上下文
	/**
	 * Filled once by initNetworkType during onCreate, and changes only when that method is called
	 * again.
	 */
	public static int networkType;    //当前的网络状态

	public static IWXAPI wxApi;

	public static final String PACKAGE_NAME = "com.evvolin";

	public static final String XIAOMI_APP_ID = "YOUR_XIAOMI_APP_ID";
	public static final String XIAOMI_APP_KEY = "YOUR_XIAOMI_APP_KEY";
	private Handler handler;
	/**
	 * Starts true, turns false when onActivityStopped finds no foreground process, and turns true
	 * again on the next resume.
	 */
	private Boolean isActive = true;//app是否在前台显示
	private static Date backgroundTime;//进入后台的时间
	private static LeMessageReceiver.MessageHandler messageHandler;//接受消息的方法类

	public BaseApplication(){
		// The platform keys are configured in the constructor, before onCreate calls
		// UMShareAPI.get.
		PlatformConfig.setWeixin(WxUtils.APP_ID, WxUtils.APP_SECRET);
		PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		//新浪微博(第三个参数为回调地址)
		PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET", "http://sns.whalecloud.com");

		// The no-argument Handler binds to the looper of the thread that constructs the
		// Application, which is the thread messages are delivered on.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Receives the ApiResponse posted by refreshToken's background thread and
				// handles it on the main thread.
				handleApiResponse((ApiResponse)msg.obj);
			}
		};
	}

	/**
	 * 返回当前application的唯一实例
	 * @return 当前的BaseApplication
	 */
	public BaseApplication getInstance() {
		return instance;
	}

	/**
	 * 初始化application
	 * @param application
	 */
	private void setInstance(BaseApplication application) {
		BaseApplication.instance = application;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed in attachBaseContext so the secondary dex files are loaded before onCreate
		// touches classes stored in them.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so getInstance works for everything that runs later in onCreate.
		setInstance(this); //创建application的唯一实例
		initHooks();
		appContext = getApplicationContext();

		// ----------------------友盟--------------------------------
		UMConfigure.init(this,UMConfigure.DEVICE_TYPE_PHONE,null);
		UMConfigure.setLogEnabled(true);
		UMShareAPI.get(this);
		Config.isJumptoAppStore = true;
		// ------------------------------------------------------------

		// 设置空的VmPolicy
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
		initNetworkType();
		// Registered for the life of the process; NetBroadcastReceiver notifies the activities in
		// its listener list when connectivity changes.
		registerReceiver(new NetBroadcastReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				// Only the first resume after going to the background acts; resumes while the app
				// is already active do nothing.
				if (!isActive) {
					Log.e("onActivityResumed", "从后台唤醒，进入前台");
					Date currentTime = new Date(System.currentTimeMillis());
					long diffTime = currentTime.getTime() - backgroundTime.getTime();
					// 300000 ms is five minutes; for example, six minutes away gives 360000, which
					// triggers a refresh, while exactly five minutes does not.
					if(diffTime > 300000)
						refreshToken();
					isActive = true;
				}
			}
			@Override
			public void onActivityStopped(Activity activity) {
				// Checks process importance instead of counting activities, so moving between this
				// app's own screens normally leaves the flag untouched.
				if (!isAppInForeground()) {
					isActive = false;
					backgroundTime = new Date(System.currentTimeMillis());
					Log.e("onActivityStopped", "全局变量isActive = false " + "记录当前已经进入后台");
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {

			}

			public void onActivitySaveInstanceState(Activity a, Bundle b) {
			}
			public void onActivityPaused(Activity a) {
			}
			public void onActivityDestroyed(Activity a) {
			}
			public void onActivityCreated(Activity a, Bundle b) {
			}
		});

		// Application.onCreate runs once in each of the app's processes, so push registration is
		// limited to the main process.
		if (isMainProcess()) {
			//小米推送
			MiPushClient.registerPush(this, XIAOMI_APP_ID, XIAOMI_APP_KEY);
			// The alias is the device id and the subscribed topic is the app version name.
			MiPushClient.setAlias(this, StringUtils.getDeviceId(this), null);
			MiPushClient.subscribe(this, AppUtils.getVersionName(this), null);
		}
		// Sends the push SDK's log output to Logcat under the app's package tag.
		Logger.setLogger(this, new com.xiaomi.channel.commonutils.logger.LoggerInterface() {
			@Override
			public void setTag(String content) {
			}

			@Override
			public void log(String content, Throwable throwable) {
				Log.d("com.evvolin", content, throwable);
			}

			@Override
			public void log(String content) {
				Log.d("com.evvolin", content);
			}
		});

		// Created once per process and shared through getMessageHandler.
		if (messageHandler == null) {
			messageHandler = new LeMessageReceiver.MessageHandler(getApplicationContext());
		}

		initWeChat();
	}

	private void initWeChat() {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		wxApi = WXAPIFactory.createWXAPI(BaseApplication.this, WxUtils.APP_ID, true);
		// 将应用的appId注册到微信
		wxApi.registerApp(WxUtils.APP_ID);
	}

	private boolean isMainProcess() {
		// The main process is the one whose name equals the package name and whose pid is this
		// process.
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am
				.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}

	public static LeMessageReceiver.MessageHandler getMessageHandler() {
		return messageHandler;
	}

	public void initNetworkType() {
		networkType = NetworkUtils.getNetworkType(this);
	}


	private void refreshToken() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Kept off the main thread; the result reaches the main thread only through
					// the handler.
					String responseString = UserApi.updateToken();
					JSONObject json = new JSONObject(responseString);
					// 响应中可能含有token，只记录结果码
					Log.e(TAG, "result_code: " + json.optInt("result_code"));
					Message msg = new Message();
					// getInt and getString throw JSONException when a key is missing, and in that
					// case nothing is posted and the token state stays as it was.
					ApiResponse apiResponse = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
					msg.obj = apiResponse;
					handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * A code equal to AppUtils.STATUS_OK carries the token in its message. For STATUS_BAD_REQUEST
	 * and STATUS_UNAUTHORIZED the stored token is replaced and the user is logged out. Other codes
	 * change nothing. AppUtils.token is re-read from storage so it mirrors what was saved.
	 */
	private void handleApiResponse(ApiResponse response){
		if (response.getCode() == AppUtils.STATUS_OK) {
			AppUtils.saveToken(this, response.getMessage());
			AppUtils.token = AppUtils.getToken(this);
			AppUtils.loggedIn = true;
		} else if (response.getCode() == AppUtils.STATUS_BAD_REQUEST){
			AppUtils.saveToken(this, "");
			AppUtils.token = AppUtils.getToken(this);
			AppUtils.loggedIn = false;
		} else if (response.getCode() == AppUtils.STATUS_UNAUTHORIZED){
			AppUtils.saveToken(this, "");
			AppUtils.token = AppUtils.getToken(this);
			AppUtils.loggedIn = false;
		}
	}

	/**
	 * Returns true only when a process named like the package reports IMPORTANCE_FOREGROUND, and
	 * false when the process list is null.
	 */
	public boolean isAppInForeground() {
		ActivityManager activityManager = (ActivityManager)getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the current application context.
	 *
	 * @return the current application context
	 */
	public static Context getAppContext(){
		return BaseApplication.appContext;
	}

	/**
	 * Stores activities in push order; BaseActivity pushes in onCreate and removes in onDestroy,
	 * so top returns the most recently created live activity, which may not be the visible one.
	 */
	public static class ActivityStack {
		private static List<Activity> activities = new ArrayList<Activity>();

		public static void push(Activity activity){
			activities.add(activity);
		}

		public static void remove(Activity activity){
			activities.remove(activity);
		}

		public static Activity top(){
			// An empty stack returns null, so callers must handle the case where no activity is
			// alive.
			if(activities.isEmpty()){
				return null;
			}
			return activities.get(activities.size()-1);
		}
	}

	private void initHooks() {

	}

}
