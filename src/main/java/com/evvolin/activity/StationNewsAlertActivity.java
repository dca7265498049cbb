/*
 * Edits the notification channels for one push type through four checkboxes: SMS, in-site message,
 * WeChat and app. The push type and the four flags arrive as int extras; they set the title, which
 * rows are shown and the initial checkbox states. Each checkbox change updates its flag and sends
 * all four flags to MessageApi.updateMessageSettings on a worker thread. The reply returns through
 * a weakly held handler on the main thread, which calls hideLoading and then handleResponse. A
 * flag is 1 when its channel is on and 0 when it is off.
 */
package com.evvolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.api.MessageApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class StationNewsAlertActivity extends BaseActivity {

	private ImageButton backButton, homeButton;
	private TextView titleText;

	private CheckBox smsCheckBox;
	private CheckBox messageCheckBox;
	private CheckBox wechatCheckBox;
	private CheckBox appCheckBox;
	private RelativeLayout smsRow;
	private RelativeLayout appRow;

	/**
	 * Read from the "push_type" extra; it chooses the title and row visibility. Codes 2 to 6 have
	 * titles, and any other code leaves the title as the layout set it.
	 */
	private int pushType;
	/**
	 * Each flag holds 1 or 0; a missing extra reads as 0, because Bundle.getInt defaults to 0.
	 */
	private int smsFlag;
	private int messageFlag;
	private int wechatFlag;
	private int appFlag;

	private String logTag = "StationNewsAlertService";

	/**
	 * Each instance has its own handler, created in onCreate. It holds the activity weakly, so
	 * replies for a destroyed screen are dropped.
	 */
	private StationNewsWeakHandler handler;

	/**
	 * Being a static nested class, it holds no implicit reference to the activity; the
	 * WeakReference is the only link between them.
	 */
	static class StationNewsWeakHandler extends Handler {
		WeakReference<StationNewsAlertActivity> activityRef;

		StationNewsWeakHandler(StationNewsAlertActivity theActivity) {
			activityRef = new WeakReference<StationNewsAlertActivity>(theActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			StationNewsAlertActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			activity.hideLoading();
			activity.showResult((ApiResponse) msg.obj);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_news_alert_service);
		handler = new StationNewsWeakHandler(this);
		// getExtras() must be non-null here. pushType is read before initViews because row
		// visibility depends on it.
		Bundle bundle = getIntent().getExtras();
		messageFlag = bundle.getInt("message");
		pushType = bundle.getInt("push_type");
		smsFlag = bundle.getInt("sms");
		wechatFlag = bundle.getInt("wechat");
		appFlag = bundle.getInt("app");
		initViews();
		// applyState runs before setListeners, so its setChecked calls fire no listener; reversed,
		// opening the screen would send a save for each preset flag.
		applyState();
		setListeners();
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) findViewById(R.id.title_home_iB);
		titleText = (TextView) findViewById(R.id.title_tv);
		smsCheckBox = (CheckBox) findViewById(R.id.station_new_checkbox_sms);
		messageCheckBox = (CheckBox) findViewById(R.id.station_new_checkbox_message);
		wechatCheckBox = (CheckBox) findViewById(R.id.station_new_checkbox_wechat);
		appCheckBox = (CheckBox) findViewById(R.id.station_new_checkbox_app);
		smsRow = (RelativeLayout) findViewById(R.id.station_new_rl_sms);
		appRow = (RelativeLayout) findViewById(R.id.station_new_rl_app);
		// Type 2 hides the SMS row, and types 2, 3 and 6 show the app row; for other types the app
		// row keeps its layout visibility.
		if (pushType == 2) {// 项目还息和还本
			smsRow.setVisibility(View.GONE);
		}
		if (pushType == 2 || pushType == 3 || pushType == 6) {
			appRow.setVisibility(View.VISIBLE);
		}

	}

	private void applyState() {
		switch (pushType) {
		case 2:
			titleText.setText("项目还息和还本");
			break;
		case 3:
			titleText.setText("新项目上线");
			break;
		case 4:
			titleText.setText("充值");
			break;
		case 5:
			titleText.setText("提现");
			break;
		case 6:
			titleText.setText("项目出让成功");
			break;
		}
		// Only the value 1 checks a box; any other value leaves it at the layout's default state.
		if (messageFlag == 1) { // 以下为checkbox
			messageCheckBox.setChecked(true);
		}
		if (smsFlag == 1) {
			smsCheckBox.setChecked(true);
		}
		if (wechatFlag == 1) {
			wechatCheckBox.setChecked(true);
		}
		if (appFlag == 1) {
			appCheckBox.setChecked(true);
		}
	}

	private void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StationNewsAlertActivity.this, IndexActivity.class);
				Bundle b = new Bundle();
				// Home asks IndexActivity for index 4, and CLEAR_TOP removes the activities above
				// an existing IndexActivity.
				b.putInt("index", 4);
				intent.putExtras(b);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		smsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) { // 选中
					smsFlag = 1;
					// The full set of four flags is sent, not just the changed one, so each toggle
					// carries the current state of every channel.
					saveSettings(pushType, smsFlag, messageFlag, wechatFlag, appFlag);
				} else {// 取消选中
					smsFlag = 0;
					saveSettings(pushType, smsFlag, messageFlag, wechatFlag, appFlag);
				}
			}
		});
		messageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) { // 选中
					messageFlag = 1;
					saveSettings(pushType, smsFlag, messageFlag, wechatFlag, appFlag);
				} else {// 取消选中
					messageFlag = 0;
					saveSettings(pushType, smsFlag, messageFlag, wechatFlag, appFlag);
				}
			}
		});
		wechatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) { // 选中
					wechatFlag = 1;
					saveSettings(pushType, smsFlag, messageFlag, wechatFlag, appFlag);
				} else {// 取消选中
					wechatFlag = 0;
					saveSettings(pushType, smsFlag, messageFlag, wechatFlag, appFlag);
				}
			}
		});
		appCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) { // 选中
					appFlag = 1;
					saveSettings(pushType, smsFlag, messageFlag, wechatFlag, appFlag);
				} else {// 取消选中
					appFlag = 0;
					saveSettings(pushType, smsFlag, messageFlag, wechatFlag, appFlag);
				}
			}
		});
	}

	/**
	 * The final parameters are a snapshot for the worker thread, so a later toggle cannot change a
	 * save already under way. Each toggle starts its own thread, so replies may arrive in any
	 * order.
	 */
	private void saveSettings(final int p, final int s, final int m, final int w, final int a) {
		showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(MessageApi.updateMessageSettings(p, s, m, w, a));
					Log.e(logTag, json.toString());
					Message msg = new Message();
					// Only result_message is kept, even on success; the handler passes every reply
					// on, whatever its code.
					msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
					handler.sendMessage(msg);
				} catch (IOException e) {
					// On an IO or parse failure no message is posted and the handler never runs,
					// so hideLoading is called here instead.
					hideLoading();
					e.printStackTrace();
				} catch (JSONException e) {
					hideLoading();
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void showResult(ApiResponse res) {
		// Every reply, success included, is passed to handleResponse.
		handleResponse(res);
	}
}
