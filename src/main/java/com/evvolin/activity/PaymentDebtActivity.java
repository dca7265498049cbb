/*
 * Runs the payment step for buying a transferred debt. onCreate copies the amounts from the extras
 * and shows one of two fragments, chosen by index. PayPaymentDebtFragment reports the user's
 * confirmation through onPaymentConfirmed, which starts requestDebtPayment on a worker thread. Its
 * reply, or a substituted network-error reply, reaches handlePayResult on the main thread through
 * payResultHandler. Success opens PayFinishActivity on its transfer-success screen.
 */
package com.evvolin.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.api.DebtApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.framgent.PayPaymentDebtFragment;
import com.evvolin.framgent.PaymentInputDebtFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDebtActivity extends BaseActivity implements PayPaymentDebtFragment.PaymentCallback{
	
	private RelativeLayout titleBar;
	private TextView titleText;
	private ImageButton backButton, homeButton;
	private FrameLayout contentFrame;
	
	FragmentManager fragmentManager;
	
	private int index;
	
	public PayPaymentDebtFragment paymentDebtFragment;
	public PaymentInputDebtFragment inputDebtFragment;
	
	/**
	 * Copied unchanged from the extras; realInvestAmount comes from the key real_investamount.
	 */
	public String amount, withdrawAmount, cardAmount, bonusAmount, investingAmount, investId, remainAmount, realInvestAmount;
	
	//Internal Logger
	private String logTag = "PaymentDebtActivity";
	
	public String callback;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		// 0 shows the payment fragment and 1 shows the input fragment. A missing key gives 0.
		index = bundle.getInt("index");
		amount = bundle.getString("amount");
		cardAmount = bundle.getString("card_amount");
		bonusAmount = bundle.getString("bonus_amount");
		realInvestAmount = bundle.getString("real_investamount");
		investingAmount = bundle.getString("investing_amount");
		investId = bundle.getString("invest_id");
		remainAmount = bundle.getString("remain_amount");
		withdrawAmount = bundle.getString("withdraw_amount");
		
		callback = bundle.getString("callback");
		
		setContentView(R.layout.act_payment_debt_layout);
		checkNetwork();
		
		// fragmentManager must be set before showFragment, which begins a transaction on it.
		fragmentManager = getFragmentManager();
		
		initViews();
		showFragment(index);
	}

	public void initViews() {
		titleBar = (RelativeLayout) findViewById(R.id.act_payment_title);
		titleText = (TextView) titleBar.findViewById(R.id.title_tv);
		backButton = (ImageButton) findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) findViewById(R.id.title_home_iB);
		
		titleText.setText("受让");
		
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		homeButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Reuses the cached fragment instances. An index other than 0 or 1 commits an empty
	 * transaction, and the container stays as it was.
	 */
	public void showFragment(int index) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		switch (index) {
		case 0:
			if (paymentDebtFragment == null) {
				paymentDebtFragment = new PayPaymentDebtFragment();
			}
			transaction.replace(R.id.act_payment_framelayout, paymentDebtFragment);
			
			break;
		case 1:
			if (inputDebtFragment == null) {
				inputDebtFragment = new PaymentInputDebtFragment();
			}
			transaction.replace(R.id.act_payment_framelayout, inputDebtFragment);
			
			break;
		}
		
		transaction.commit();
	}

	@Override
	public void onPaymentConfirmed() {
		requestDebtPayment(investId);
	}
	
	private void requestDebtPayment(final String payParams) {
		showLoading();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Runs on a worker thread. The handler delivers the result on the main thread.
					// On an IO or JSON error the network message is posted.
					JSONObject result = new JSONObject(DebtApi.payDebt(payParams));
					Log.e(logTag, result.toString());
					
					Message message = new Message();
					
					// Only a success reply includes result_object in the ApiResponse.
					if (result.getInt("result_code") == AppUtils.STATUS_OK) {
						message.obj = new ApiResponse(result.getInt("result_code"), result.getString("result_message"), result.getJSONObject("result_object"));
					}else {
						message.obj = new ApiResponse(result.getInt("result_code"), result.getString("result_message"));
					}
					payResultHandler.sendMessage(message);
				
				} catch (IOException e) {
					hideLoading();
					e.printStackTrace();
					// The substituted reply has code 1 and a retry message. It goes through the
					// same handler as a server reply, so handlePayResult also runs for network and
					// parse failures.
					payResultHandler.sendMessage(payResultHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
				} catch (JSONException e) {
					hideLoading();
					e.printStackTrace();
					payResultHandler.sendMessage(payResultHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
				}
			}
		}).start();
	}
	
	/**
	 * Created on the main thread during field initialization, so results are handled on that
	 * thread.
	 */
	private Handler payResultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			handlePayResult((ApiResponse) msg.obj);
		}
	};
	
	/**
	 * Success opens the finish screen with index 2 (transfer success). Other codes go to
	 * handleResponse.
	 */
	private void handlePayResult(ApiResponse in) {
		hideLoading();
		if (in.getCode() == AppUtils.STATUS_OK) {
			// This activity stays open beneath the finish screen, which is opened with index 2 and
			// the investId.
			Intent intent = new Intent(this, PayFinishActivity.class);
			
			Bundle bundle = new Bundle();
			
			bundle.putInt("index", 2);
			bundle.putString("invest_id", investId);
			
			intent.putExtras(bundle);
			startActivity(intent);
		}else {
			handleResponse(in);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(PaymentDebtActivity.this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(PaymentDebtActivity.this);
	}
	
}
