/*
 * Hosts one of two bank-card fragments in a single frame container, chosen by the "index" extra: 0
 * shows the add-card page and 1 the page that completes card details. For index 1, the real name,
 * bank name, card number and bank id from the extras are kept in public fields. The title bar must
 * be set up before the first showFragment call, because showFragment writes the page title.
 * showFragment is public, so the shown page can also be switched after creation.
 */
package com.evvolin.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;
import com.evvolin.framgent.MycapitalWithdrawBangkaJumpFragment;
import com.evvolin.framgent.MycapitalWithdrawFullBankcardFragment;
import com.umeng.analytics.MobclickAgent;

public class MycapitalWithdrawBangkaActivity extends BaseActivity {

	FragmentManager fragmentManager;
	private MycapitalWithdrawFullBankcardFragment fullBankcardFragment;
	private MycapitalWithdrawBangkaJumpFragment jumpFragment;

	private FrameLayout fragmentContainer;

	/**
	 * Value of the "index" extra; Bundle.getInt gives 0 when it is absent, which selects the
	 * add-card page.
	 */
	private int pageIndex;

	private RelativeLayout titleLayout;

	private TextView titleText;
	private ImageButton backButton;
	private ImageButton homeButton;

	/**
	 * Set only when index is 1; on other pages these stay null and bankId stays 0.
	 */
	public String realName;
	public String bankName;
	public String bankCardCode;
	public int bankId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		pageIndex = extras.getInt("index");
		if (pageIndex == 1) {
			realName = extras.getString("real_name");
			bankName = extras.getString("bank_name");
			bankCardCode = extras.getString("bank_card_code");
			bankId = extras.getInt("bank_id");
		}
		initLayout();
		initTitle();
		// initTitle must run first, or showFragment's titleText.setText meets a null view.
		initFragments();
	}

	private void initLayout() {
		setContentView(R.layout.act_capital_withdraw_bangka_layout);
		checkNetwork();
	}

	private void initFragments() {
		fragmentManager = getFragmentManager();
		showFragment(pageIndex);
	}

	/**
	 * Each fragment is built once per activity instance and reused on later calls; replace swaps
	 * out whatever the container holds. Any other index commits an empty transaction and leaves
	 * the title as it was.
	 */
	public void showFragment(int index) {
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		switch (index) {
		case 0:
			titleText.setText("添加银行卡");
			if (jumpFragment == null) {
				jumpFragment = new MycapitalWithdrawBangkaJumpFragment();
			}
			fragmentTransaction.replace(
					R.id.act_capital_withdraw_bangka_framelayout, jumpFragment);
			break;
		case 1:
			titleText.setText("补全银行卡信息");
			if (fullBankcardFragment == null) {
				fullBankcardFragment = new MycapitalWithdrawFullBankcardFragment();
			}

			fragmentTransaction
					.replace(R.id.act_capital_withdraw_bangka_framelayout,
							fullBankcardFragment);
			break;
		default:
			break;
		}
		fragmentTransaction.commit();
	}

	private void initTitle() {
		titleLayout = (RelativeLayout) findViewById(R.id.act_capital_withdraw_bangka_title);
		titleText = (TextView) titleLayout.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);

		backButton.setVisibility(View.VISIBLE);
		homeButton.setVisibility(View.INVISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
