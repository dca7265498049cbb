/*
 * Shows the user's bound bank card with an optional bank notice, and when the recharge button is
 * tapped it polls the server for the order's charge status until the status settles. Order and
 * card details arrive as intent extras in onCreate. The button starts requestPay, whose worker
 * thread fetches the status, waits 2 seconds and hands an ApiResponse to payHandler, which calls
 * handlePayResult on the main thread. Result code 1 triggers another poll, up to 20 in a run,
 * before a retry dialog appears; other codes end on a success page or on the base class's
 * handleResponse. requestQuery, queryHandler and handleQueryResult form a second loop of the same
 * shape over the investment status, and both loops share retryCount and loadingDialog2.
 */
package com.evvolin.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.success.RechargeSuccessActicity;
import com.evvolin.api.CapitalApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.StringUtils;
import com.evvolin.view.LoadingDialog;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.view.TwoButtonDialog;
import com.evvolin.util.AppUtils;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MycapitalRechargeMorenActivity extends BaseActivity implements
		View.OnClickListener {

	private String callbackUrl;
	private String oidPartner;
	private String signType;
	private String busiPartner;
	private String onOrder;
	private String nameGoods;
	private String infoOrder;
	private String moneyOrder;
	private String riskItem;
	private String userId;
	private String signKey;
	private String forceBank;
	private String idType;
	private String idNo;
	private String acctName;
	private String cardNo;
	private String noAgree;
	private String bankCardCode;
	private String bankName;
	private String bankPicUrl;

	/**
	 * Article id opened when the tip is tapped; Bundle.getInt yields 0 when the extra is missing.
	 */
	private int bankNewsId;
	/**
	 * Tip text; when it is null or empty, setupTip hides the tip area and makes it unclickable.
	 */
	private String bankNewsDesc;

	private RelativeLayout titleLayout;

	private TextView titleText;
	private ImageButton backButton;
	private ImageButton homeButton;

	private TextView rechargeButton;

	private TextView bankNameText;
	private TextView bankCardText;

	private ImageView bankIcon;

	private LinearLayout tipLayout;
	private LinearLayout tipContentLayout;

	private TextView tipText;

	/**
	 * Progress dialog shared by both polling loops. It is created when a loop starts with
	 * retryCount at 0, and every ending of a loop dismisses it: success, a final code, the retry
	 * limit or a failed request.
	 */
	private LoadingDialog loadingDialog2;

	private String logTag = "MycapitalRechargeMorenAct";
	/**
	 * Overwritten in onCreate by the "invest_id" extra, which can be null if absent; it is sent to
	 * fetchInvestStatus and forwarded to PayFinishActivity.
	 */
	private String investId = "";
	/**
	 * Counts code-1 replies in the current run, and a value of 0 tells requestPay and requestQuery
	 * to open a new loading dialog.
	 */
	private int retryCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Every extra must be read before initView(), because initView() passes bankNewsDesc to
		// setupTip(); reading it later would always hide the tip. The activity needs an intent
		// with extras, since getExtras() is used without a null check.
		callbackUrl = extras.getString("callback");
		oidPartner = extras.getString("oid_partner");
		signType = extras.getString("sign_type");
		busiPartner = extras.getString("busi_partner");
		// Order number that requestPay sends to fetchChargeStatus on every poll.
		onOrder = extras.getString("on_order");
		nameGoods = extras.getString("name_goods");
		infoOrder = extras.getString("info_order");
		moneyOrder = extras.getString("money_order");
		riskItem = extras.getString("risk_item");
		userId = extras.getString("user_id");

		forceBank = extras.getString("force_bank");
		idType = extras.getString("id_type");
		idNo = extras.getString("id_no");
		acctName = extras.getString("acct_name");
		cardNo = extras.getString("card_no");
		noAgree = extras.getString("no_agree");
		bankCardCode = extras.getString("bank_card_code");
		bankName = extras.getString("bank_name");
		bankPicUrl = extras.getString("bank_pic_url");
		bankNewsId = extras.getInt("bank_news_id");
		bankNewsDesc = extras.getString("bank_news_desc");

		signKey = extras.getString("sign_key");
		investId = extras.getString("invest_id");

		// This order is required: initView() sets the content view and finds the views that
		// initTitle() and bindBankInfo() use.
		initView();

		initTitle();

		bindBankInfo();

	}

	private void initView() {
		// The layout must be set before the lookups below, or each findViewById returns null.
		setContentView(R.layout.act_mycapital_recharge_moren_layout);
		checkNetwork();
		rechargeButton = (TextView) findViewById(R.id.act_mycapital_recharge_moren_tvbtn);
		bankNameText = (TextView) findViewById(R.id.act_mycapital_recharge_moren_bankcard_bank_name);
		bankCardText = (TextView) findViewById(R.id.act_mycapital_recharge_moren_bankcard_bank_card);
		bankIcon = (ImageView) findViewById(R.id.act_mycapital_recharge_moren_bankcard_iv);
		tipLayout = (LinearLayout) findViewById(R.id.act_mycapital_recharge_moren_tip);
		// Looked up with the same id as tipLayout, so both fields hold one view, and tipText is
		// found inside it.
		tipContentLayout = (LinearLayout) findViewById(R.id.act_mycapital_recharge_moren_tip);
		tipText = (TextView) tipContentLayout
				.findViewById(R.id.dialog_full_bankcard_tv);
		setupTip(bankNewsDesc);
	}

	private void initTitle() {
		titleLayout = (RelativeLayout) findViewById(R.id.act_mycapital_recharge_moren_title);
		titleText = (TextView) titleLayout.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);

		titleText.setText("立即充值");
		backButton.setVisibility(View.VISIBLE);
		homeButton.setVisibility(View.INVISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The recharge button is wired to this activity's onClick. The bank logo is fetched by Picasso
	 * only when a URL was given; otherwise the layout's own image stays.
	 */
	private void bindBankInfo() {
		bankNameText.setText(bankName);
		bankCardText.setText(bankCardCode);
		rechargeButton.setOnClickListener(this);

		if (!StringUtils.isEmpty(bankPicUrl)) {
			Picasso.with(MycapitalRechargeMorenActivity.this).load(bankPicUrl)
					.into(bankIcon);
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the tip's space in the layout. Tapping a visible tip opens
	 * the article bankNewsId and finishes this screen, so Back does not return here.
	 */
	private void setupTip(String str) {
		if (!StringUtils.isEmpty(str)) {
			tipLayout.setVisibility(View.VISIBLE);
			tipText.setText(str);

			tipLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(
							MycapitalRechargeMorenActivity.this,
							NewsOrMediaDetailsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("_id", bankNewsId);
					bundle.putBoolean("NewsOrMedias", true);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}
			});

			tipLayout.setEnabled(true);
		} else {
			tipLayout.setEnabled(false);
			tipLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_mycapital_recharge_moren_tvbtn:
			// A tap that StringUtils.isFastClick(3) reports is ignored. Otherwise the counter is
			// cleared, so requestPay opens a fresh loading dialog and allows a full run of polls.
			if (!StringUtils.isFastClick(3)) {
				retryCount = 0;
				requestPay();
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics calls, paired with the one in onPause, so the time on this screen is
		// recorded.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Created on the main thread with the activity, so results built on requestPay's worker thread
	 * are handled on the UI thread; msg.obj is an ApiResponse every time this class sends a
	 * message.
	 */
	private Handler payHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			handlePayResult((ApiResponse) msg.obj);
		}
	};

	/**
	 * Same handoff for the investment-status loop; a JSONException from handleQueryResult only
	 * dismisses the dialog, which ends the loop.
	 */
	private Handler queryHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				handleQueryResult((ApiResponse) msg.obj);
			} catch (JSONException e) {
				loadingDialog2.dismiss();
				e.printStackTrace();
			}
		}
	};

	/**
	 * Maps the final investment status to the PayFinishActivity page: STATUS_OK opens index 1,
	 * code 2 index 0, code 3 index 2. Code 4 shows the server message, code 1 polls again, and any
	 * other code goes to handleResponse.
	 */
	private void handleQueryResult(ApiResponse response) throws JSONException {
		if (response.getCode() == AppUtils.STATUS_OK) {
			loadingDialog2.dismiss();
			Intent intent = new Intent(this, PayFinishActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("index", 1);
			bundle.putString("invest_id", investId);
			intent.putExtras(bundle);
			startActivity(intent);
			this.finish();
		} else if (response.getCode() == 2) {
			loadingDialog2.dismiss();
			Intent intent = new Intent(this, PayFinishActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("index", 0);
			bundle.putString("invest_id", investId);
			intent.putExtras(bundle);
			startActivity(intent);
			this.finish();
		} else if (response.getCode() == 3) {
			loadingDialog2.dismiss();
			Intent intent = new Intent(this, PayFinishActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("index", 2);
			bundle.putString("invest_id", investId);
			intent.putExtras(bundle);
			startActivity(intent);
			this.finish();
		} else if (response.getCode() == 4) {
			loadingDialog2.dismiss();
			// Confirming closes this screen and opens IndexActivity on index 4;
			// FLAG_ACTIVITY_CLEAR_TOP removes activities above an IndexActivity already in the
			// stack.
			final OneButtonDialog.Builder builder = new OneButtonDialog.Builder(
					this);
			builder.setMessage(response.getMessage());
			builder.setTitle("温馨提示");
			builder.setPositiveButton("确定",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							MycapitalRechargeMorenActivity.this.finish();
							Intent intent = new Intent(
									MycapitalRechargeMorenActivity.this,
									IndexActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("index", 4);
							intent.putExtras(bundle);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					});
			builder.create().show();
		} else if (response.getCode() == 1) {
			// retryCount is shared with the pay polling. A timeout and each new pay tap reset it,
			// and a retry polls 20 more times under a new loading dialog.
			retryCount++;
			if (retryCount < 20) {
				requestQuery();
			} else {
				loadingDialog2.dismiss();
				retryCount = 0;
				final TwoButtonDialog.Builder twoButtonBuilder = new TwoButtonDialog.Builder(
						this);
				twoButtonBuilder.setMessage(response.getMessage());
				twoButtonBuilder.setTitle("温馨提示");
				twoButtonBuilder.setPositiveButton("重试",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								requestQuery();
							}
						});
				twoButtonBuilder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								MycapitalRechargeMorenActivity.this.finish();
							}
						});
				twoButtonBuilder.create().show();
			}
		} else {
			loadingDialog2.dismiss();
			handleResponse(response);
		}
	}

	/**
	 * Trace of a run: after a tap, replies 1 to 19 with code 1 raise retryCount to 1 through 19
	 * and each polls again under the same dialog. The 20th raises it to 20, which fails the < 20
	 * test, so at most 20 polls, each at least 2 seconds apart, precede the dialog.
	 */
	private void handlePayResult(ApiResponse apiResponse) {
		if (apiResponse.getCode() == AppUtils.STATUS_OK) {
			loadingDialog2.dismiss();
			Intent intent = new Intent(MycapitalRechargeMorenActivity.this,
					RechargeSuccessActicity.class);
			startActivity(intent);
			this.finish();
		} else if (apiResponse.getCode() == 1) {
			retryCount++;
			if (retryCount < 20) {
				requestPay();
			} else {
				loadingDialog2.dismiss();
				retryCount = 0;
				final TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(
						this);
				builder.setMessage(apiResponse.getMessage());
				builder.setTitle("温馨提示");
				builder.setPositiveButton("重试",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								requestPay();
							}
						});
				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								MycapitalRechargeMorenActivity.this.finish();
							}
						});
				builder.create().show();
			}
		} else {
			loadingDialog2.dismiss();
			handleResponse(apiResponse);
		}
	}

	/** Tells the user that a status poll failed, as the shared code-1 message. */
	private final Runnable pollFailed = new Runnable() {
		@Override
		public void run() {
			handleResponse(new ApiResponse(1, "网络异常，请稍后重试"));
		}
	};

	/**
	 * Takes one status sample for onOrder off the main thread; the network call and the sleep
	 * would block the UI if run there.
	 */
	private void requestPay() {
		// The loading dialog is created only on the first attempt. Later polls reuse it, so it
		// stays up until the run ends.
		if (retryCount == 0) {
			loadingDialog2 = LoadingDialog.show(this);
			loadingDialog2.onWindowFocusChanged(true);
			loadingDialog2.setMessage("正在支付，请稍后...");
			loadingDialog2.show();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String responseJson = CapitalApi
							.fetchChargeStatus(onOrder);
					// The response must contain an int "result_code" and a "result_message". If
					// either is missing, a JSONException is thrown and polling stops with the
					// network message.
					JSONObject responseObj = new JSONObject(responseJson);
					Message msg = new Message();
					Log.e(logTag, responseObj.toString());
					msg.obj = new ApiResponse(responseObj.getInt("result_code"),
							responseObj.getString("result_message"));
					// The pause comes after the fetch, so even the first reply and a success reach
					// the handler no sooner than 2 seconds after the server answers.
					Thread.sleep(2000);
					payHandler.sendMessage(msg);
				} catch (IOException e) {
					// Network and parse failures both end the loop: the dialog is dismissed and
					// pollFailed runs on the main thread through payHandler.
					loadingDialog2.dismiss();
					e.printStackTrace();
					payHandler.post(pollFailed);
				} catch (JSONException e) {
					loadingDialog2.dismiss();
					e.printStackTrace();
					payHandler.post(pollFailed);
				} catch (InterruptedException e) {
					// An interrupted sleep only dismisses the dialog; no message is shown and no
					// further poll starts.
					loadingDialog2.dismiss();
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Same sampling as requestPay, but for investId through fetchInvestStatus, with the reply sent
	 * to queryHandler.
	 */
	private void requestQuery() {
		if (retryCount == 0) {
			loadingDialog2 = LoadingDialog.show(this);
			loadingDialog2.onWindowFocusChanged(true);
			loadingDialog2.setMessage("正在支付，请稍后。。。");
			loadingDialog2.show();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String responseJson = CapitalApi.fetchInvestStatus(investId);
					JSONObject responseObj = new JSONObject(responseJson);
					Message msg = new Message();
					Log.e(logTag, responseObj.toString());
					msg.obj = new ApiResponse(responseObj.getInt("result_code"),
							responseObj.getString("result_message"));
					Thread.sleep(2000);
					queryHandler.sendMessage(msg);
				} catch (IOException e) {
					loadingDialog2.dismiss();
					e.printStackTrace();
					// Failures here also post pollFailed to payHandler; it runs as a Runnable on
					// the main thread and does not pass through handleQueryResult.
					payHandler.post(pollFailed);
				} catch (JSONException e) {
					loadingDialog2.dismiss();
					e.printStackTrace();
					payHandler.post(pollFailed);
				} catch (InterruptedException e) {
					loadingDialog2.dismiss();
					e.printStackTrace();
				}
			}
		}).start();
	}
}
