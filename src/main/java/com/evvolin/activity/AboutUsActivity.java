/*
 * Builds the about screen: info rows filled from a shared row layout, and taps that open other
 * screens, a call dialog, browser and WeChat confirmations, an update prompt and share targets.
 * onCreate starts two background requests, and each posts one ApiResponse to a handler owned by
 * this instance. On the main thread those handlers call handleUpdateInfo, which sets the version
 * fields, may show the update icon and then makes the version row clickable, and handleShareInfo,
 * which fills the share text, picture, title and link that onClick passes to ShareHelper. Until a
 * share reply arrives, the share targets send empty strings.
 */
package com.evvolin.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.api.InfoApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.permission.PermissionUtil;
import com.evvolin.util.AppUtils;
import com.evvolin.util.ShareHelper;
import com.evvolin.view.TwoButtonDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen of company info rows, the app version check and share targets. Two background threads
 * fetch version and share data, and the replies come back to the main thread through this
 * instance's handlers below.
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

	private TextView titleText, aboutTitle, agreementTitle, orderTitle,
			pushTitle, feedbackTitle, phoneTitle, webTitle, wechatTitle,
			versionTitle, phoneValue, wechatValue, webValue, versionValue;
	private ImageButton titleBackButton, titleHomeButton, aboutButton,
			agreementButton, orderButton, feedbackButton, pushButton;
	private RelativeLayout titleLayout, aboutLayout, agreementLayout,versionLayout, orderLayout,
			feedbackLayout, pushLayout, phoneLayout, webLayout, wechatLayout;
	private ImageView updateIcon;
	/**
	 * Used as the log tag for the raw JSON replies of both requests.
	 */
	private String tag = "AboutUsActivity";
	/**
	 * The update and share strings below start empty and are written only on the main thread, by
	 * handleUpdateInfo and handleShareInfo.
	 */
	private String updateUrl = "";
	private String shareContent = "";
	private String shareTitle = "";
	private String recommendUrl = "";
	private String smsUrl = "";
	private String sharePic = "";
	private String updateMessage;
	/**
	 * Stays 0 until a version reply arrives, so hasNewerVersion returns false for any installed
	 * version of 0 or more, e.g. 0 > 12 is false.
	 */
	private int serverVersion = 0;
	private int localVersion = 0;
	/**
	 * Application context read by hasNewerVersion to look up the installed version number.
	 */
	private Context appContext;
	private RelativeLayout shareWeixinLayout, shareQqLayout,shareQzoneLayout, shareWeiboLayout,sharePengyouLayout;



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is forwarded to the Umeng share API after the framework has
		// handled it.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handlers must exist before the fetch threads start, because those threads post to
		// them. Each instance creates its own.
		shareHandler = new ShareInfoHandler(this);
		updateHandler = new UpdateInfoHandler(this);
		setContentView(R.layout.act_aboutus_layout);
		checkNetwork();
		appContext = getApplicationContext();
		// The reply is posted through the main thread's queue, so handleUpdateInfo cannot run
		// before onCreate returns; updateIcon and versionLayout are therefore assigned by
		// setupVersion before they are used.
		requestUpdateInfo();
		initTitleBar();
		setupAbout();
		setupAgreement();
		setupOrder();
		setupPush();
		setupFeedback();
		setupWeb();
		setupPhone();
		setupWechat();
		setupVersion();
		// handleShareInfo touches no views, so this request does not depend on initShareViews
		// running first.
		requestShareInfo();
		initShareViews();

	}

	/**
	 * All five share rows route to this activity's onClick, which picks the platform by view id.
	 */
	private void initShareViews() {
		shareWeixinLayout = (RelativeLayout) findViewById(R.id.fra_mybags_relative_weixin);
		sharePengyouLayout = (RelativeLayout) findViewById(R.id.fra_mybags_relative_pengyou);
		shareWeiboLayout = (RelativeLayout) findViewById(R.id.fra_mybags_relative_weibo);
		shareQqLayout = (RelativeLayout) findViewById(R.id.fra_mybags_relative_qq);
		shareQzoneLayout = (RelativeLayout) findViewById(R.id.fra_mybags_relative_qzone);

		shareWeixinLayout.setOnClickListener(this);
		shareWeiboLayout.setOnClickListener(this);
		shareQqLayout.setOnClickListener(this);
		shareQzoneLayout.setOnClickListener(this);
		sharePengyouLayout.setOnClickListener(this);
	}

	/**
	 * The network call runs off the main thread. Only the success code carries result_object;
	 * any other code forwards just the message. On IOException or JSONException no
	 * message is sent at all, so the version row never gets its click listener.
	 */
	private void requestUpdateInfo() {
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject result = new JSONObject(
							InfoApi.fetchAppVersion());
					// Logs the full reply at error level under the activity tag.
					Log.e(tag, result.toString());
					Message updateMsg = new Message();
					// getInt and getString throw JSONException when result_code or result_message
					// is absent, which ends the thread before any message is built.
					if (result.getInt("result_code") == AppUtils.STATUS_OK) {
						updateMsg.obj = new ApiResponse(result.optInt("result_code"), result.getString("result_message"), result.optJSONObject("result_object"));
					} else {
						updateMsg.obj = new ApiResponse(result.optInt("result_code"), result.getString("result_message"));
					}
					// The handler was created on the main thread in onCreate, so the reply is
					// handled there and not on this worker thread.
					updateHandler.sendMessage(updateMsg);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	private void setupFeedback() {
		feedbackLayout = (RelativeLayout) findViewById(R.id.feedback);
		feedbackTitle = (TextView) feedbackLayout
				.findViewById(R.id.item_text_next_tv);
		feedbackButton = (ImageButton) feedbackLayout
				.findViewById(R.id.item_text_next_btn);
		feedbackTitle.setText("投诉建议");
		feedbackLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The static login flag is read at tap time: logged-in users get the feedback
				// screen, everyone else the login screen.
				if(AppUtils.loggedIn){
					Intent intent = new Intent(AboutUsActivity.this, FeedBackActivity.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(AboutUsActivity.this,LoginActivity.class);
					startActivity(intent);
				}

			}
		});

	}

	private void initTitleBar() {
		titleLayout = (RelativeLayout) findViewById(R.id.title_aboutus);
		titleText = (TextView) titleLayout.findViewById(R.id.title_tv);
		titleBackButton = (ImageButton) titleLayout
				.findViewById(R.id.title_back_iB);
		titleHomeButton = (ImageButton) titleLayout
				.findViewById(R.id.title_home_iB);
		titleText.setText("关于示例");
		titleBackButton.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the home button's space in the title bar, unlike GONE.
		titleHomeButton.setVisibility(View.INVISIBLE);
		titleBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setupPush() {
		pushLayout = (RelativeLayout) findViewById(R.id.push);
		pushTitle = (TextView) pushLayout.findViewById(R.id.item_text_next_tv);
		pushTitle.setText("通知设置");
		pushButton = (ImageButton) pushLayout
				.findViewById(R.id.item_text_next_btn);
		pushLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutUsActivity.this,
						AboutUsPushActivity.class);
				startActivity(intent);
			}
		});
	}

	private void setupOrder() {
		orderLayout = (RelativeLayout) findViewById(R.id.order);
		orderTitle = (TextView) orderLayout
				.findViewById(R.id.item_text_next_tv);
		orderTitle.setText("领投人/领投机构");
		orderButton = (ImageButton) orderLayout
				.findViewById(R.id.item_text_next_btn);
		orderLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutUsActivity.this,
						LeadIntroduceActivity.class);
				startActivity(intent);
			}
		});
	}

	private void setupVersion() {
		versionLayout = (RelativeLayout) findViewById(R.id.version);
		versionTitle = (TextView) versionLayout
				.findViewById(R.id.item_text_text_tv1);
		versionValue = (TextView) versionLayout
				.findViewById(R.id.item_text_text_tv2);
		AppUtils.getVersionNumber(this);
		versionTitle.setText("版本");
		// Concatenating with an empty string turns whatever getVersionName returns into a String
		// for setText.
		versionValue.setText(AppUtils.getVersionName(this) + "");
		versionValue.setTextColor(AppUtils.COLOR_DARK_GREEN);
		// The new-version icon is only looked up here; handleUpdateInfo decides whether it becomes
		// visible.
		updateIcon = (ImageView)versionLayout.findViewById(R.id.item_iv_update_new);
	}

	/**
	 * Runs on the main thread via UpdateInfoHandler. Only the success code supplies "v" and
	 * "url". Any other code sets serverVersion equal to localVersion, so no update is offered.
	 */
	private void handleUpdateInfo(ApiResponse apiResponse) throws JSONException {
		// Reread on every version reply.
		localVersion = AppUtils.getVersionNumber(this);
		updateMessage = apiResponse.getMessage();
		if (apiResponse.getCode() == AppUtils.STATUS_OK) {
			// A missing "v" or "url" throws JSONException, which UpdateInfoHandler catches; the
			// icon then stays hidden and the listener below is never attached.
			serverVersion = apiResponse.getData().getInt("v");
			updateUrl = apiResponse.getData().getString("url");
		} else {
			serverVersion = localVersion;
		}

		// Only a newer server version counts. For example, local 12 and server 11 shows no icon.
		if (serverVersion > localVersion)
			updateIcon.setVisibility(View.VISIBLE);
		// The version row becomes clickable only at this point, so before a reply it does nothing;
		// onClick then checks again with hasNewerVersion.
		versionLayout.setOnClickListener(this);

	}

	private void setupPhone() {
		phoneLayout = (RelativeLayout) findViewById(R.id.phone);
		phoneTitle = (TextView) phoneLayout.findViewById(R.id.item_text_text_tv1);
		phoneValue = (TextView) phoneLayout.findViewById(R.id.item_text_text_tv2);
		phoneTitle.setText("示例服务热线");
		phoneValue.setText("400-555-0100");
		phoneValue.setTextColor(AppUtils.COLOR_DARK_GREEN);
		// The phone, web and WeChat rows share this activity's onClick.
		phoneLayout.setOnClickListener(this);
	}

	private void setupWeb() {
		webLayout = (RelativeLayout) findViewById(R.id.web);
		webTitle = (TextView) webLayout.findViewById(R.id.item_text_text_tv1);
		webValue = (TextView) webLayout.findViewById(R.id.item_text_text_tv2);
		webTitle.setText("示例官方网站");
		webValue.setText("demo.example");
		webValue.setTextColor(AppUtils.COLOR_DARK_GREEN);
		webLayout.setOnClickListener(this);
	}

	private void setupWechat() {
		wechatLayout = (RelativeLayout) findViewById(R.id.wechat);
		wechatTitle = (TextView) wechatLayout
				.findViewById(R.id.item_text_text_tv1);
		wechatValue = (TextView) wechatLayout
				.findViewById(R.id.item_text_text_tv2);
		wechatTitle.setText("示例官方微信");
		wechatValue.setText("示例");
		wechatValue.setTextColor(AppUtils.COLOR_DARK_GREEN);
		wechatLayout.setOnClickListener(this);
	}

	private void setupAbout() {
		aboutLayout = (RelativeLayout) findViewById(R.id.about);
		aboutTitle = (TextView) aboutLayout
				.findViewById(R.id.item_text_next_tv);
		aboutButton = (ImageButton) aboutLayout
				.findViewById(R.id.item_text_next_btn);
		aboutTitle.setText("示例简介");
		// Opens AboutEvvolinActivity with no extras.
		aboutLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutUsActivity.this,
						AboutEvvolinActivity.class);
				startActivity(intent);
			}
		});
	}

	private void setupAgreement() {
		agreementLayout = (RelativeLayout) findViewById(R.id.agreement);
		agreementTitle = (TextView) agreementLayout
				.findViewById(R.id.item_text_next_tv);
		agreementButton = (ImageButton) agreementLayout
				.findViewById(R.id.item_text_next_btn);
		agreementTitle.setText("网络借贷风险揭示书");
		agreementLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutUsActivity.this,
						AboutEvvolinActivity.class);
				Bundle bundle = new Bundle();
				// Unlike the intro row, this opens AboutEvvolinActivity with the extra "index" set
				// to 4.
				bundle.putInt("index", 4);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	private void requestShareInfo() {
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject result = new JSONObject(
							InfoApi.fetchShareApp());
					Log.e(tag, result.toString());
					Message shareMsg = new Message();
					// Only the success code carries result_object.
					if (result.getInt("result_code") == AppUtils.STATUS_OK) {
						// On success this reply uses the constructor that carries data without a
						// message, unlike the version request.
						shareMsg.obj = new ApiResponse(result.optInt("result_code"), result.optJSONObject("result_object"));
					} else {
						shareMsg.obj = new ApiResponse(result.optInt("result_code"), result.getString("result_message"));
					}
					shareHandler.sendMessage(shareMsg);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	private void handleShareInfo(ApiResponse apiResponse) throws JSONException {
		// Any other code keeps the five share fields as they were, which is empty if no reply has
		// succeeded.
		if (apiResponse.getCode() != AppUtils.STATUS_OK) {
			return;
		}
		// Fields are read in order and getString throws on a missing key. For example, if
		// "sms_url" is absent, shareContent, shareTitle and recommendUrl are updated, while smsUrl
		// and sharePic keep their earlier values.
		shareContent = apiResponse.getData().getString("share_content");
		shareTitle = apiResponse.getData().getString("share_title");
		recommendUrl = apiResponse.getData().getString("recommend_url");
		smsUrl = apiResponse.getData().getString("sms_url");
		sharePic = apiResponse.getData().getString("share_pic");
	}

	@Override
	public void onClick(View v) {
		// The builder is created and ShareHelper.init called with this activity on every tap,
		// whichever row was clicked.
		TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(AboutUsActivity.this);
		ShareHelper.init(this);
		switch (v.getId()) {
		case R.id.phone:
			// The phone TextView itself is passed, not its text.
			AppUtils.showCallDialog(this, phoneValue);
			break;
		case R.id.version:
			// Compares the stored server version with the installed version, read again through
			// appContext.
			if (hasNewerVersion()) {
				showUpdateDialog();
			} else {
				Toast.makeText(this, "已是最新版本", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.web:
			builder.setTitle("温馨提示");
			builder.setMessage("是否在浏览器中打开示例官方网站");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The browser opens this fixed address, not the text shown in
							// webValue.
							Uri uri = Uri.parse("https://www.demo.example");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
			break;
		case R.id.wechat:
			builder.setTitle("温馨提示");
			builder.setMessage("请在打开的微信中添加“示例”");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The package check comes first because getLaunchIntentForPackage
							// returns null when no launchable activity exists for the package.
							if (AppUtils.isPackageInstalled(AboutUsActivity.this, "com.tencent.mm")) {
								Intent intent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
								startActivity(intent);
							} else {
								Toast.makeText(AboutUsActivity.this, "尚未安装微信，请先下载安装", Toast.LENGTH_SHORT).show();
							}
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
			break;

			case R.id.fra_mybags_relative_weixin:
				// WeChat chat, WeChat Moments, QQ and QZone share the same web page directly; only
				// Weibo goes through shareWeibo for a permission check.
				ShareHelper.shareWebPage(SHARE_MEDIA.WEIXIN, shareContent, sharePic, shareTitle, recommendUrl);
				break;
			case R.id.fra_mybags_relative_pengyou:
				ShareHelper.shareWebPage(SHARE_MEDIA.WEIXIN_CIRCLE, shareContent, sharePic, shareTitle, recommendUrl);
				break;
			case R.id.fra_mybags_relative_weibo:
				shareWeibo();
				break;
			case R.id.fra_mybags_relative_qq:
				ShareHelper.shareWebPage(SHARE_MEDIA.QQ, shareContent, sharePic, shareTitle, recommendUrl);
				break;
			case R.id.fra_mybags_relative_qzone:
				ShareHelper.shareWebPage(SHARE_MEDIA.QZONE, shareContent, sharePic, shareTitle, recommendUrl);
				break;

			default:
				break;
		}
	}

	private void shareWeibo() {
		// From API 23 permissions are granted at run time, so the Weibo share waits for the
		// callback; on older versions they are granted at install and the share runs at once.
		if (Build.VERSION.SDK_INT >= 23) {
			requestPermissions(PermissionUtil.allPermissions, false, new BaseActivity.PermissionCallback() {
				@Override
				public void onGranted() {
					ShareHelper.shareSinaWebPage(shareContent, sharePic, shareTitle, recommendUrl);
				}

				@Override
				public void onDenied() {
					Toast.makeText(AboutUsActivity.this, "微博分享需要权限，请同意后分享", Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			ShareHelper.shareSinaWebPage(shareContent, sharePic, shareTitle, recommendUrl);
		}
	}

	// Returns true when the server version is newer than the installed version.
	public boolean hasNewerVersion() {
		// Before any successful version reply serverVersion is 0, so with installed version 12
		// this returns false.
		if (serverVersion > AppUtils.getVersionNumber(appContext)) {
			Log.e("AboutUsActivity", serverVersion + "");
			return true;
		} else {
			return false;
		}
	}

	private void showUpdateDialog() {
		TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(
				AboutUsActivity.this);
		builder.setTitle("发现新版本");
		// updateMessage holds the result_message of the version reply.
		builder.setMessage(updateMessage);
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// This dialog is reached only after a success reply, because any other code sets
				// serverVersion equal to localVersion. updateUrl has therefore been set from "url"
				// by then.
				Uri uri = Uri.parse(updateUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}



	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call below so the analytics SDK can time each visit to this
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * A static nested handler holding only a weak reference, so a reply queued after the activity
	 * is gone does not keep it in memory.
	 */
	static class UpdateInfoHandler extends Handler {
		WeakReference<AboutUsActivity> activityRef;

		UpdateInfoHandler(AboutUsActivity activity) {
			activityRef = new WeakReference<AboutUsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AboutUsActivity activity = activityRef.get();
			// The activity has been collected, so the reply is dropped.
			if (activity == null) {
				return;
			}
			try {
				// The cast holds because only requestUpdateInfo posts to this handler, always with
				// an ApiResponse in obj.
				activity.handleUpdateInfo((ApiResponse)msg.obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Assigned in onCreate before requestUpdateInfo starts the thread that posts to it.
	 */
	private UpdateInfoHandler updateHandler;


	/**
	 * Same weak-reference pattern for the share reply; a reply that arrives after the activity is
	 * gone is dropped.
	 */
	static class ShareInfoHandler extends Handler {
		WeakReference<AboutUsActivity> activityRef;

		ShareInfoHandler(AboutUsActivity activity) {
			activityRef = new WeakReference<AboutUsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AboutUsActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			try {
				// A JSONException from a missing share key is caught and logged, and the fields
				// already assigned stay set.
				activity.handleShareInfo((ApiResponse)msg.obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Assigned in onCreate before requestShareInfo starts its thread.
	 */
	private ShareInfoHandler shareHandler;

}
