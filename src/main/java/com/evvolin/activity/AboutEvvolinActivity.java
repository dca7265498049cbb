/*
 * Shows one informational page chosen by the integer "index" extra: onCreate reads it, sets the
 * title bar, then starts one loader. Each loader calls an InfoApi method on a new thread, parses
 * the JSON reply into an ApiResponse holding either result_object or result_message, and posts it
 * through messageHandler. The handler runs showResult on the main thread, which renders the
 * "content" HTML in the WebView or passes failures to handleResponse. initMessageHandler must run
 * before any loader starts, since the worker threads send through that field.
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

/**
 * 关于页面，按传入的index加载不同的网页内容
 */
public class AboutEvvolinActivity extends BaseActivity {

	private WebView aboutWebView;
	private RelativeLayout titleLayout;
	private TextView aboutTitleText;
	private ImageButton aboutTitleBack;
	private ImageButton aboutTitleHome;
	private TextView tv;

	// 用来判断显示那个信息
	private int index = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about_evvolin_layout_webview);
		checkNetwork();
		aboutWebView = (WebView) findViewById(R.id.act_about_evvolin_webview);
		tv = (TextView) findViewById(R.id.act_about_evvolin_tv);
		tv.setVisibility(View.GONE);

		// 获得用户传来的数据
		Bundle bundle = getIntent().getExtras();
		// Without extras, index stays 0 and the introduction is shown.
		if (bundle != null) {
			index = bundle.getInt("index");
		}

		// 初始化handler
		initMessageHandler();

		// 初始化标题
		initTitleBar();

		// Index 1, and any value outside 0 and 2 to 8, matches no case, so nothing is fetched,
		// showLoading is never called, and initTitleBar leaves the title text as laid out.
		switch (index) {
		// 加载简介
		case 0:
			loadIntroduction();
			break;
		// 加载项目出让规则
		case 2:
			// loadPage passes the string unchanged to InfoApi.fetchDebtRule, so the pairing of
			// index 2 with type "1" and index 3 with type "3" exists only here.
			loadPage("1");
			break;
		// 加载转让规则
		case 3:
			loadPage("3");
			break;
		// 加载网络借贷风险揭示书样本
		case 4:
			loadSampleDocument();
			break;
		// 加载信息安全等级保护备案证明
		case 5:
			// Index 4 and index 5 reach the same loader, so both pages show whatever fetchH92
			// returns; only their titles differ.
			loadSampleDocument();
			break;
		// 加载什么是银行存管
		case 6:
			loadDepositInfo();
			break;
		// 加载《划转资金协议》
		case 7:
			loadTransferAgreement();
			break;
		// 加载风险提示与出借限制
		case 8:
			loadRiskWarning();
			break;
		default:
			break;
		}

	}

	// 接收返回的值
	private Handler messageHandler;

	private void initMessageHandler() {
		// Created in onCreate on the main thread, so handleMessage runs there and can touch the
		// WebView. The field belongs to this instance, so results go to the activity that made the
		// request.
		messageHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The cast holds because every loader in this class puts an ApiResponse in
				// msg.obj, and none sets msg.what, so no message type is checked.
				showResult((ApiResponse) msg.obj);
			}

		};

	}

	/**
	 * 初始化标题栏方法
	 */
	private void initTitleBar() {
		// 绑定控件
		titleLayout = (RelativeLayout) findViewById(R.id.title_aboutleqian_webview);
		// The title views are looked up inside the title bar layout, not across the whole
		// activity.
		aboutTitleText = (TextView) (titleLayout.findViewById(R.id.title_tv));
		aboutTitleBack = (ImageButton) titleLayout
				.findViewById(R.id.title_back_iB);
		aboutTitleHome = (ImageButton) titleLayout
				.findViewById(R.id.title_home_iB);

		// 控制按钮显示
		aboutTitleBack.setVisibility(View.VISIBLE);
		aboutTitleHome.setVisibility(View.VISIBLE);
		// 项目出让规则
		if (index == 2) {
			aboutTitleText.setText("项目出让规则");
			aboutTitleHome.setBackgroundResource(R.mipmap.login);
			// 标题转让说明
		} else if (index == 3) {
			aboutTitleText.setText("示例产品转让规则");
			aboutTitleHome.setBackgroundResource(R.mipmap.login);
			// 网络借贷风险揭示书样本
		} else if (index == 4) {
			aboutTitleText.setText("《网络借贷风险揭示书》样本");
			aboutTitleHome.setBackgroundResource(R.mipmap.home);
			// 信息安全等级保护备案
		} else if (index == 5) {
			aboutTitleText.setText("信息系统安全等级保护备案证明");
			aboutTitleHome.setBackgroundResource(R.mipmap.home);
			// 简介
		} else if (index == 0) {
			aboutTitleText.setText("示例平台简介");
			aboutTitleHome.setBackgroundResource(R.mipmap.home);
		} else if (index == 6) {
			aboutTitleText.setText("什么是银行存管");
			aboutTitleHome.setBackgroundResource(R.mipmap.login);
		} else if (index == 7) {
			aboutTitleText.setText("《划转资金协议》样本");
			aboutTitleHome.setBackgroundResource(R.mipmap.login);
		} else if (index == 8) {
			aboutTitleText.setText("风险提示与出借限制");
			aboutTitleHome.setBackgroundResource(R.mipmap.home);
		}
		// 返回事件
		aboutTitleBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AboutEvvolinActivity.this.finish();
			}
		});
		// 首页
		aboutTitleHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Maps this page's index to the index extra sent to IndexActivity: 2, 3, 6 and 7
				// send 4; 0, 4 and 5 send 0; for 8 and any other value the bundle stays empty.
				Intent upfIntent = new Intent(AboutEvvolinActivity.this,
						IndexActivity.class);
				Bundle bundle = new Bundle();
				if (index == 2) {
					bundle.putInt("index", 4);
				} else if (index == 3) {
					bundle.putInt("index", 4);
				} else if (index == 4) {
					bundle.putInt("index", 0);
				} else if (index == 5) {
					bundle.putInt("index", 0);

				} else if (index == 0) {
					bundle.putInt("index", 0);
				} else if (index == 6) {
					bundle.putInt("index", 4);
				} else if (index == 7) {
					bundle.putInt("index", 4);
				}

				// 绑定数据到intent中
				upfIntent.putExtras(bundle);
				// 清除目标Activity之上的Activity
				upfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// 启动Acitivity
				startActivity(upfIntent);
			}
		});

	}

	/**
	 * 简介
	 */
	private void loadIntroduction() {
		// The loading indicator starts on the main thread before the worker. It is hidden in
		// showResult on success, or in the catch blocks below when the fetch or the parse throws.
		showLoading();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(InfoApi.fetchAbout());
					Log.e("about", json.toString());
					Message msg = new Message();

					// A non-OK code reads result_message instead of result_object. If that key is
					// absent, getString throws JSONException, which lands in the catch below, and
					// no message is sent.
					if (json.getInt("result_code") == AppUtils.STATUS_OK) {
						msg.obj = new ApiResponse(json.getInt("result_code"),
								json.optJSONObject("result_object"));
					} else {
						msg.obj = new ApiResponse(json.getInt("result_code"),
								json.getString("result_message"));
					}

					// Hands the response to the main thread, because the WebView must only be
					// touched there.
					messageHandler.sendMessage(msg);
				} catch (IOException e) {
					hideLoading();
					e.printStackTrace();
				} catch (JSONException e) {
					hideLoading();
					e.printStackTrace();
				}
			}
		}).start();

	}

	// 加载网络借贷风险揭示样例文档、安全情况证明
	private void loadSampleDocument() {
		showLoading();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(InfoApi.fetchH92());
					Log.e("about", json.toString());
					Message msg = new Message();

					if (json.getInt("result_code") == AppUtils.STATUS_OK) {
						msg.obj = new ApiResponse(json.getInt("result_code"),
								json.optJSONObject("result_object"));
					} else {
						msg.obj = new ApiResponse(json.getInt("result_code"),
								json.getString("result_message"));
					}

					messageHandler.sendMessage(msg);
				} catch (IOException e) {
					hideLoading();
					e.printStackTrace();
				} catch (JSONException e) {
					hideLoading();
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 成功时在WebView中展示返回的页面内容，失败时交给错误处理
	private void showResult(ApiResponse response) {
		// Only STATUS_OK responses carry a JSON object from result_object; other responses carry
		// the server's message string.
		if (response.getCode() == AppUtils.STATUS_OK) {
			StringBuilder webPage = new StringBuilder();

			try {
				// getData returns the result_object stored by the loader. A missing "content" key
				// throws, so loadDataWithBaseURL is skipped and the WebView stays blank.
				webPage.append(response.getData().getString("content"));
				// A null base URL and a null history URL load the string as a standalone HTML page
				// decoded as UTF-8.
				aboutWebView.loadDataWithBaseURL(null, webPage.toString(),
						"text/html", "utf-8", null);
			} catch (JSONException e) {
				hideLoading();
				e.printStackTrace();
			}

			// Runs whether or not the JSON step threw, so the indicator is cleared on both paths.
			hideLoading();
		} else {
			// What a failure shows to the user is left to handleResponse from the base class.
			handleResponse(response);
		}
	}

	// 按类型加载规则页面
	private void loadPage(final String type) {
		// Follows the same fetch, parse and post steps as loadIntroduction. type is final so the
		// anonymous Runnable can capture it.
		showLoading();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(
							InfoApi.fetchDebtRule(type));
					Log.e("about", json.toString());
					Message msg = new Message();

					if (json.getInt("result_code") == AppUtils.STATUS_OK) {
						msg.obj = new ApiResponse(json.getInt("result_code"),
								json.optJSONObject("result_object"));
					} else {
						msg.obj = new ApiResponse(json.getInt("result_code"),
								json.getString("result_message"));
					}

					messageHandler.sendMessage(msg);
				} catch (IOException e) {
					hideLoading();
					e.printStackTrace();
				} catch (JSONException e) {
					hideLoading();
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 什么是银行存管
	private void loadDepositInfo() {
		showLoading();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Same steps as the other loaders. Only the endpoint and the log tag differ.
					JSONObject json = new JSONObject(InfoApi.fetchBankCustody());
					Log.e("xw", json.toString());
					Message msg = new Message();

					if (json.getInt("result_code") == AppUtils.STATUS_OK) {
						msg.obj = new ApiResponse(json.getInt("result_code"),
								json.optJSONObject("result_object"));
					} else {
						msg.obj = new ApiResponse(json.getInt("result_code"),
								json.getString("result_message"));
					}

					messageHandler.sendMessage(msg);
				} catch (IOException e) {
					hideLoading();
					e.printStackTrace();
				} catch (JSONException e) {
					hideLoading();
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 《划转资金协议》样本
	private void loadTransferAgreement() {
		showLoading();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Backs index 7. Its reply must have the same result_code, result_object and
					// result_message shape, because showResult reads them the same way.
					JSONObject json = new JSONObject(InfoApi.fetchH7());
					Log.e("xw", json.toString());
					Message msg = new Message();

					if (json.getInt("result_code") == AppUtils.STATUS_OK) {
						msg.obj = new ApiResponse(json.getInt("result_code"),
								json.optJSONObject("result_object"));
					} else {
						msg.obj = new ApiResponse(json.getInt("result_code"),
								json.getString("result_message"));
					}

					messageHandler.sendMessage(msg);
				} catch (IOException e) {
					hideLoading();
					e.printStackTrace();
				} catch (JSONException e) {
					hideLoading();
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 风险提示与出借限制
	private void loadRiskWarning() {
		showLoading();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Backs index 8, whose title bar uses the home icon.
					JSONObject json = new JSONObject(InfoApi.fetchH96());
					Log.e("xw", json.toString());
					Message msg = new Message();
					if (json.getInt("result_code") == AppUtils.STATUS_OK) {
						msg.obj = new ApiResponse(json.getInt("result_code"),
								json.optJSONObject("result_object"));
					} else {
						msg.obj = new ApiResponse(json.getInt("result_code"),
								json.getString("result_message"));
					}
					messageHandler.sendMessage(msg);
				} catch (IOException e) {
					hideLoading();
					e.printStackTrace();
				} catch (JSONException e) {
					hideLoading();
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with MobclickAgent.onPause below, so the analytics library records each period
		// this screen is in the foreground.
		MobclickAgent.onResume(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
