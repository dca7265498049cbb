/*
 * Shows a payment summary for one investment and lets the user either pay directly or recharge
 * first, depending on index. onCreate copies the amounts and coupon data from the extras,
 * initViews sets the mode-dependent button and rows, and fillData writes the amounts. Paying posts
 * to the server on a worker thread and passes the reply to payResultHandler, which opens
 * PayFinishActivity; recharging opens XwWebActivity instead. Picking a coupon returns through
 * onActivityResult, which fetches a fresh preview and redraws the same views through
 * detailHandler, recomputing index as well.
 */
package com.evvolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.api.ProjectApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.StringUtils;
import com.evvolin.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends BaseActivity implements View.OnClickListener{
	
	private RelativeLayout titleBar;
	private TextView titleText;
	private ImageButton backButton, homeButton;

	private TextView payButton, totalBalanceText, balanceText, cardAmountText, bonusAmountText, investingAmountText, subAmountText, couponText; 
	private LinearLayout rechargeLayout, couponLayout;
	
	/**
	 * Amounts are kept as the display strings received in the extras and are never parsed here.
	 */
	public String amount, withdrawAmount, cardAmount, bonusAmount, investingAmount, investId, remainAmount;
	/**
	 * index 0 means the button pays directly, and index 1 means a recharge comes first. couponId
	 * is sent with every payment and preview request, and it is replaced when a coupon is picked.
	 */
	private int index, recordId, isCoupon, couponId;
	
	private String ofcId, couponLabel;
	public String callback;
	
	//Internal Logger
	private String logTag = "PaymentActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getExtras() is used without a null check, so this screen must be started with a bundle.
		Bundle bundle = getIntent().getExtras();
		
		index = bundle.getInt("index");
		
		withdrawAmount = bundle.getString("withdraw_amount");
		cardAmount = bundle.getString("card_amount");
		bonusAmount = bundle.getString("bonus_amount");
		investingAmount = bundle.getString("investing_amount");
		investId = bundle.getString("invest_id");
		remainAmount = bundle.getString("remain_amount");
		amount = bundle.getString("amount");
		
		recordId = bundle.getInt("id");
		
		ofcId = bundle.getString("ofc_id");
		isCoupon = bundle.getInt("is_coupon");
		
		couponId = bundle.getInt("coupon_id");
		couponLabel = bundle.getString("coupon_text");
		
		callback = bundle.getString("callback");
		
		
		// The layout must be set before initViews looks up views, and fillData uses those views.
		setContentView(R.layout.act_payment_layout);
		checkNetwork();
		initViews();
		
		fillData();
		
	}

	public void initViews() {
		titleBar = (RelativeLayout) findViewById(R.id.act_payment_title);
		titleText = (TextView) titleBar.findViewById(R.id.title_tv);
		backButton = (ImageButton) findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) findViewById(R.id.title_home_iB);
		
		titleText.setText("支付");
		
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		homeButton.setVisibility(View.INVISIBLE);
		
		payButton = (TextView) findViewById(R.id.fra_input_payment_tvbtn);
		totalBalanceText = (TextView) findViewById(R.id.fra_input_payment_totalBalance);
		balanceText = (TextView) findViewById(R.id.fra_input_payment_balance);
		cardAmountText = (TextView) findViewById(R.id.fra_input_payment_card_amount);
		bonusAmountText = (TextView) findViewById(R.id.fra_input_payment_waiting_invest);
		investingAmountText = (TextView) findViewById(R.id.fra_input_payment_investing_amount);
		subAmountText = (TextView) findViewById(R.id.fra_input_payment_subAmount);
		couponText = (TextView) findViewById(R.id.fra_input_payment_coupon);
		
		rechargeLayout = (LinearLayout) findViewById(R.id.act_payment_recharge_ll);
		couponLayout = (LinearLayout) findViewById(R.id.act_payment_coupon_ll);
		
		// Only 0 and 1 are handled. Any other index leaves the button text and the recharge row as
		// the layout defines them.
		if (index == 0) {
			payButton.setText("立即支付");
			rechargeLayout.setVisibility(View.GONE);
		}else if (index == 1) {
			payButton.setText("立即充值");
			rechargeLayout.setVisibility(View.VISIBLE);
		}
		
		// The coupon row is shown and made clickable only when is_coupon is 1, and it then
		// displays the label from the extras.
		if (isCoupon == 0) {
			couponLayout.setVisibility(View.GONE);
		}else if (isCoupon == 1) {
			couponLayout.setVisibility(View.VISIBLE);
			couponText.setText(couponLabel);
			
			couponLayout.setOnClickListener(this);
		}
		
	}

	private void fillData() {
		payButton.setOnClickListener(this);
		
		// Amounts are shown as received, with 元 appended to two of them; for example, "100"
		// becomes "100元".
		totalBalanceText.setText(amount+"元");
		balanceText.setText(withdrawAmount);
		cardAmountText.setText(cardAmount);
		bonusAmountText.setText(bonusAmount);
		investingAmountText.setText(investingAmount+"元");
		
		// The remaining amount is written only in recharge mode, when index is 1.
		if (index == 1) {
			subAmountText.setText(remainAmount);
		}
	}
	
	/**
	 * Shows the loader, then calls ProjectApi.payInvest off the main thread with investId and the
	 * current couponId. The parsed code and message go to payResultHandler. On an IO or JSON error
	 * the loader is hidden and no message is sent, so handlePayResult is not called.
	 */
	private void requestPayment(final String payParams) {
		showLoading();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(ProjectApi.payInvest(payParams, couponId));
					Log.e(logTag, json.toString());
					
					Message message = new Message();
					message.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
					payResultHandler.sendMessage(message);
					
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
	
	/**
	 * Created during field initialization on the main thread, so handleMessage runs there and can
	 * touch views and start activities.
	 */
	private Handler payResultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			handlePayResult((ApiResponse) msg.obj);
		}
	};
	
	/**
	 * Code 0 opens the lending-success screen (index 1). Code 2 opens the delivery screen (index
	 * 0). Any other code goes to handleResponse.
	 */
	private void handlePayResult(ApiResponse in) {
		hideLoading();
		if (in.getCode() == AppUtils.STATUS_OK) {
			Intent intent = new Intent(this, PayFinishActivity.class);
			
			Bundle bundle = new Bundle();
			bundle.putInt("index", 1);
			// This activity is not finished here, so it stays beneath the finish screen in either
			// branch.
			bundle.putString("invest_id", investId);
			
			intent.putExtras(bundle);
			startActivity(intent);
		}else if (in.getCode() == 2) {
			Intent intent = new Intent(this, PayFinishActivity.class);
			
			Bundle bundle = new Bundle();
			bundle.putInt("index", 0);
			bundle.putString("invest_id", investId);
			
			intent.putExtras(bundle);
			startActivity(intent);
		}else {
			handleResponse(in);
		}
	}

	/**
	 * Recharge path: passes investId and couponId to the web flow, with input set to 3. No payment
	 * request is sent from this activity on this path.
	 */
	private void openWebPayment() {
		Intent intent = new Intent(this, XwWebActivity.class);
		
		Bundle bundle = new Bundle();
		bundle.putString("invest_id", investId);
		bundle.putInt("coupon_id", couponId);
		bundle.putInt("input", 3);
		
		intent.putExtras(bundle);
		startActivity(intent);
		
	}
	
	@Override
	public void onClick(View v) {
		
		// Both pay branches return early when StringUtils.isFastClick reports a click too soon
		// after the previous one, so a double tap does not launch two web flows or send two
		// payment requests. Each branch passes its own argument to that check.
		switch (v.getId()) {
		case R.id.fra_input_payment_tvbtn:
			if (index == 1) {
				if (StringUtils.isFastClick(6)) {
					return;
				}
				openWebPayment();
				
			}else if (index == 0) {
				if (StringUtils.isFastClick(5)) {
					return;
				}
				// 支付
				requestPayment(investId);
			}
			break;
		// Opens the coupon list with the current selection and waits for a result under request
		// code 800, which onActivityResult matches.
		case R.id.act_payment_coupon_ll:
			Intent i = new Intent(PaymentActivity.this, CouponListActicity.class);
			
			Bundle bundle = new Bundle();
			bundle.putString("invest_id", investId);
			bundle.putInt("coupon_id", couponId);
			
			i.putExtras(bundle);
			
			PaymentActivity.this.startActivityForResult(i, 800);
			
			break;

		default:
			break;
		}
		
	}

	/**
	 * 回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A pick that returns no data is ignored. If select_id is missing, getInt yields 0 and
		// that value becomes the coupon. The preview is then fetched again, because the amounts
		// depend on the coupon.
		if (requestCode == 800 && data != null) {
			couponId = data.getExtras().getInt("select_id");
			
			requestDetail(couponId);
		}
	}
	
	/**
	 * 详情请求
	 */
	private void requestDetail(final int couponId) {
		showLoading();
		
		// Uses the same threading as requestPayment. Only a success reply carries result_object
		// into the ApiResponse, and handleDetailResult reads its fields from there.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONObject result = new JSONObject(ProjectApi.getInvestPreview(investId, couponId));
					Log.e(logTag, result.toString());
					
					Message message = new Message();
					
					if (result.getInt("result_code") == AppUtils.STATUS_OK) {
						message.obj = new ApiResponse(result.getInt("result_code"), result.getString("result_message"), result.getJSONObject("result_object"));
					}else {
						message.obj = new ApiResponse(result.getInt("result_code"), result.getString("result_message"));
					}
					detailHandler.sendMessage(message);
					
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
	
	private Handler detailHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// If a preview field is missing, the JSONException is caught here and the loader is
			// hidden. No view has changed at that point, because every field is read before any
			// label is set.
			try {
				handleDetailResult((ApiResponse) msg.obj);
			} catch (JSONException e) {
				hideLoading();
				e.printStackTrace();
			}
		}
	};
	
	private void handleDetailResult(ApiResponse in) throws JSONException {
		hideLoading();
		// On success, rewrites every amount label and repeats the mode and coupon setup that
		// onCreate did from the extras. Any other code goes to handleResponse.
		if (in.getCode() == AppUtils.STATUS_OK) {
			
			String amount = in.getData().getString("amount");
			String withdraw_amount = in.getData().getString("withdraw_amount");
			String card_amount = in.getData().getString("card_amount");
			String bonus_amount = in.getData().getString("bonus_amount");
			String investing_amount = in.getData().getString("investing_amount");
			String invest_id = in.getData().getString("invest_id");
			String remain_amount = in.getData().getString("remain_amount");
			int is_coupon = in.getData().getInt("is_coupon");
			int coupon_id = in.getData().getInt("coupon_id");
			String coupon_text = in.getData().getString("coupon_text");
			
			totalBalanceText.setText(amount+"元");
			balanceText.setText(withdraw_amount);
			cardAmountText.setText(card_amount);
			bonusAmountText.setText(bonus_amount);
			investingAmountText.setText(investing_amount+"元");
			
			// The mode is recomputed by string comparison. remain_amount "0" gives index 0 (pay
			// directly), while "50.00", or even "0.00", gives index 1 (recharge), which also
			// changes what the pay button does.
			if (remain_amount.equals("0")) {
				index = 0;
			}else {
				index = 1;
			}
			
			if (index == 1) {
				subAmountText.setText(remain_amount);
			}
			
			if (index == 0) {
				payButton.setText("立即支付");
				rechargeLayout.setVisibility(View.GONE);
			}else if (index == 1) {
				payButton.setText("立即充值");
				rechargeLayout.setVisibility(View.VISIBLE);
			}
			
			if (is_coupon == 0) {
				couponLayout.setVisibility(View.GONE);
			}else if (is_coupon == 1) {
				couponLayout.setVisibility(View.VISIBLE);
				couponText.setText(coupon_text);
				
				couponLayout.setOnClickListener(this);
			}
			
		}else {
			handleResponse(in);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(PaymentActivity.this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(PaymentActivity.this);
	}
	
}
