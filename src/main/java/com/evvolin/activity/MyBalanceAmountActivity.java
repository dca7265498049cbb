/*
 * Displays four balance figures handed over by the caller (total, card, withdrawable and
 * commission), each shown as text followed by 元. The amounts are read from the intent extras
 * before any view exists and are never parsed. Three buttons each open MyCapitalActivity with a
 * different index extra.
 */
package com.evvolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

public class MyBalanceAmountActivity extends BaseActivity implements View.OnClickListener {
	// 头部
	private RelativeLayout titleLayout;
	private TextView titleText;
	private ImageButton backButton;
	private ImageButton homeButton;
	// 中间
	private TextView amountView; // 总金额
	private TextView cardAmountView;
	private TextView withdrawAmountView; // 可提现金额
	private TextView bonusAmountView; // 佣金
	private TextView chargeButton; // 充值
	private TextView chargeCardButton; // 充值卡充值
	private TextView withdrawButton; // 提现
	// 全局变量
	private String amount, withdrawAmount, bonusAmount, cardAmount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras() must return a bundle, or the reads below fail; a missing key gives a null
		// string.
		Bundle bundle = getIntent().getExtras();
		amount = bundle.getString("amount"); // 总金额
		withdrawAmount = bundle.getString("withdraw_amount"); // 可提现金额
		bonusAmount = bundle.getString("bonus_amount"); // 佣金
		// card_amount feeds cardAmountView, the second figure shown.
		cardAmount = bundle.getString("card_amount");

		// initViews() sets the content view and finds every view, so it must run before
		// initData(), which uses them.
		initViews();
		initData();

	}

	private void initData() {
		titleText.setText("账户余额");
		// 绑定返回监听器
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 绑定各金额值
		amountView.setText(amount + "元");
		cardAmountView.setText(cardAmount + "元");
		withdrawAmountView.setText(withdrawAmount + "元");
		bonusAmountView.setText(bonusAmount + "元");

		// 绑定点击事件
		chargeButton.setOnClickListener(this);
		chargeCardButton.setOnClickListener(this);
		withdrawButton.setOnClickListener(this);

	}

	private void initViews() {
		setContentView(R.layout.act_my_balance_amount_layout);
		checkNetwork();
		titleLayout = (RelativeLayout) findViewById(R.id.act_my_balance_amount_title);
		titleText = (TextView) titleLayout.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
		// INVISIBLE, unlike GONE, keeps the button's space in the title bar layout.
		homeButton.setVisibility(View.INVISIBLE); // 主页消失

		amountView = (TextView) findViewById(R.id.act_my_balance_amount_amount);
		cardAmountView = (TextView) findViewById(R.id.act_my_balance_amount_card_amount);
		withdrawAmountView = (TextView) findViewById(R.id.act_my_balance_amount_withdraw_amount);
		bonusAmountView = (TextView) findViewById(R.id.act_my_balance_amount_bonus_amount);
		chargeButton = (TextView) findViewById(R.id.act_my_balance_amount_charge);
		chargeCardButton = (TextView) findViewById(R.id.act_my_balance_amount_charge_card);
		withdrawButton = (TextView) findViewById(R.id.act_my_balance_amount_withdraw);

	}

	@Override
	public void onClick(View v) {
		// One intent serves all three buttons, and only the index extra differs: charge 1, card
		// charge 2, withdraw 4. A click from any other view builds the intent but starts nothing.
		Intent intent = new Intent(MyBalanceAmountActivity.this, MyCapitalActivity.class);
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.act_my_balance_amount_charge:
			bundle.putInt("index", 1);
			intent.putExtras(bundle);
			startActivity(intent);
			break;

		case R.id.act_my_balance_amount_charge_card:
			bundle.putInt("index", 2);
			intent.putExtras(bundle);
			startActivity(intent);
			break;

		case R.id.act_my_balance_amount_withdraw:
			bundle.putInt("index", 4);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onResume() {
		// Analytics session timing, paired with the call in onPause.
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
