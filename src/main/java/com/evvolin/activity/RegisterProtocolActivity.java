/*
 * A two-step registration consent screen: step 1 shows a usage agreement and step 2 shows a
 * risk-disclosure sample, each fetched as HTML into the same WebView. loadProtocol and loadSample
 * each fetch on a worker thread and post an ApiResponse tagged with what = 1 or 2. messageHandler
 * displays a reply only when its tag equals the current step. Confirm moves from step 1 to step 2
 * through showSample, and on step 2 it finishes with status 2; cancel finishes with status 1.
 */
package com.evvolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.api.InfoApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterProtocolActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout titleLayout;
	private TextView titleText;
	private ImageButton backButton, homeButton;
	private TextView cancelButton, confirmButton;

	/**
	 * 协议窗口
	 */
	private WebView webView;

	/**
	 * 当前步骤：1 使用协议，2 风险揭示书样本
	 **/
	private int step = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_register_protocol_layout);

		checkNetwork();
		initTitleBar();
		initViews();
		initEvents();
		loadProtocol();
	}

	private void initViews() {
		webView = (WebView) findViewById(R.id.webview);
		confirmButton = (TextView) findViewById(R.id.confirm);
		cancelButton = (TextView) findViewById(R.id.cancel);
	}

	private void initEvents() {
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	private void initTitleBar() {
		titleLayout = (RelativeLayout) findViewById(R.id.title);
		titleText = (TextView) titleLayout.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);

		titleText.setText("示例平台使用协议");
		// With title-bar navigation hidden, the cancel and confirm buttons are the only controls
		// that set a status result before closing.
		backButton.setVisibility(View.INVISIBLE);
		homeButton.setVisibility(View.INVISIBLE);
	}

	private void loadProtocol() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(InfoApi.fetchUa());
					Log.e("register", json.toString());
					Message msg = new Message();
					// Tag 1 marks the agreement reply; if the user has already reached step 2 when
					// it arrives, the handler drops it so it cannot overwrite the sample.
					msg.what = 1;
					if (json.getInt("result_code") == AppUtils.STATUS_OK) {// 请求成功
						msg.obj = new ApiResponse(json.getInt("result_code"), json.getJSONObject("result_object"));
					} else {
						msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
					}
					messageHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void loadSample() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(InfoApi.fetchH92());
					Log.e("register", json.toString());
					Message msg = new Message();
					// Tag 2 matches step 2, which showSample sets before this load starts.
					msg.what = 2;
					if (json.getInt("result_code") == AppUtils.STATUS_OK) {// 请求成功
						msg.obj = new ApiResponse(json.getInt("result_code"), json.getJSONObject("result_object"));
					} else {
						msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
					}
					messageHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void showResult(ApiResponse res) {
		if (res.getCode() == AppUtils.STATUS_OK) {
			StringBuilder htmlText = new StringBuilder();
			try {
				htmlText.append(res.getData().getString("content"));
				webView.loadDataWithBaseURL(null, htmlText.toString(), "text/html", "utf-8", null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			handleResponse(res);
		}
	}

	/**
	 * Both loads post here. Only the reply for the current step is displayed.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what != step) {
				return;
			}
			showResult((ApiResponse) msg.obj);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 友盟统计
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // 友盟统计
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			finishWithStatus(1);
			break;
		case R.id.confirm:
			// The step-2 check must come first: a click on step 1 runs only showSample, which sets
			// step to 2. Testing step 1 first would make the second if finish the screen on that
			// same click.
			if (2 == step) {
				finishWithStatus(2);
			}
			if (1 == step) {
				showSample();
			}
			break;
		}
	}

	private void finishWithStatus(int status) {
		Intent intent = new Intent();
		intent.putExtra("status", status);
		// Both choices return result code 2, and the caller tells them apart by the "status"
		// extra: 1 for cancel, 2 for confirm.
		setResult(2, intent);
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

	private void showSample() {
		// Set before loadSample so that the reply tagged 2 passes the handler check, and any
		// step-1 reply still in flight is now discarded.
		step = 2;
		loadSample();
		titleText.setText("《网络借贷风险揭示书》样本");
		// On step 2 only the confirm button remains, so the single way forward is to acknowledge
		// the sample.
		cancelButton.setVisibility(View.GONE);
		confirmButton.setText("我已了解");
	}
}
