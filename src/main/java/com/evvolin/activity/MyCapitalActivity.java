/*
 * Shows one of seven capital-account pages in a single frame container: daily earnings, recharge,
 * recharge card, recharge records, withdrawal, withdrawal records and fund flow. The integer
 * "index" extra of the starting intent picks the page. onCreate reads that extra and inflates the
 * layout in initView. initListeners then wires the title-bar buttons, obtains the FragmentManager
 * and calls showTab with the stored index. showTab sets the title text and swaps a lazily created,
 * cached fragment into the container, and stays public so the page can be switched later. Resume
 * and pause are reported to Umeng analytics.
 */
package com.evvolin.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;
import com.evvolin.framgent.MycapitalDailyearingsFragment;
import com.evvolin.framgent.MycapitalFundrunningwaterFragment;
import com.evvolin.framgent.MycapitalRechargeBaseFragment;
import com.evvolin.framgent.MycapitalRechargecardFragment;
import com.evvolin.framgent.MycapitalRechargerecordsFragment;
import com.evvolin.framgent.MycapitalWithdrawFragment;
import com.evvolin.framgent.MycapitalWithdrawrecordsFragment;
import com.umeng.analytics.MobclickAgent;

public class MyCapitalActivity extends BaseActivity {

	private ImageButton backButton;
	private ImageButton homeButton;
	
	private TextView titleView;
	
	private FrameLayout fragmentContainer;
	
	/**
	 * One cached fragment per page; each stays null until showTab first selects its index, and
	 * later selections reuse that same instance.
	 */
	private MycapitalDailyearingsFragment dailyEarningsFragment;
	private MycapitalRechargeBaseFragment rechargeBaseFragment;
	private MycapitalRechargecardFragment rechargeCardFragment;
	private MycapitalRechargerecordsFragment rechargeRecordsFragment;
	private MycapitalWithdrawFragment withdrawFragment;
	private MycapitalWithdrawrecordsFragment withdrawRecordsFragment;
	private MycapitalFundrunningwaterFragment fundRunningWaterFragment;
	
	/**
	 * Page index read from the intent; the values showTab handles are 0 to 6.
	 */
	private int initialIndex;
	FragmentManager fragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		// getExtras() is dereferenced directly, so the starting intent must carry a bundle; when
		// that bundle lacks "index", Bundle.getInt returns 0 and the daily-earnings page opens.
		initialIndex = extras.getInt("index");
		
		// initView must run first, because initListeners uses the buttons and title view it looks
		// up.
		initView();
		initListeners();
	}

	private void initView() {
		setContentView(R.layout.act_mycapital_layout);
		checkNetwork();
		
		titleView = (TextView) findViewById(R.id.act_mycapital_tv_title);
		backButton = (ImageButton) findViewById(R.id.act_mycapital_iB_title_back);
		homeButton = (ImageButton) findViewById(R.id.act_mycapital_iB_title_home);
	}
	
	private void initListeners(){
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyCapitalActivity.this.finish();
			}
		});
		// Replaces the home button's background with the login mipmap drawable.
		homeButton.setBackgroundResource(R.mipmap.login);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(MyCapitalActivity.this, IndexActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 4);
				it.putExtras(bundle);
				// With FLAG_ACTIVITY_CLEAR_TOP, if an IndexActivity already sits lower in the
				// task, this screen and any others above it are closed.
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MyCapitalActivity.this.startActivity(it);
			}
		});
		// Assigned before the showTab call on the next line, since showTab begins a transaction on
		// it at once.
		fragmentManager = this.getFragmentManager();
		showTab(initialIndex);
	}
	
	/**
	 * @desc 设置fragment显示的界面
	 * @param idx  要显示的标签页的下标
	 */
	public void showTab(int idx) {
		// An index outside 0 to 6 matches no case, so an empty transaction is committed and the
		// title keeps its old text; for example, showTab(7) changes nothing on screen.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		switch(idx){
		case 0:
			titleView.setText("每日收益");
			if (null == dailyEarningsFragment) {
				dailyEarningsFragment = new MycapitalDailyearingsFragment();
            }
            // replace removes whatever fragment the container holds and adds this one; selecting
            // index 0 again re-adds the cached instance rather than a new one.
            transaction.replace(R.id.act_mycapital_framelayout, dailyEarningsFragment);
			break;
		case 1:
			titleView.setText("我要充值");
			if (null == rechargeBaseFragment) {
				rechargeBaseFragment = new MycapitalRechargeBaseFragment();
            }
            transaction.replace(R.id.act_mycapital_framelayout, rechargeBaseFragment);
			break;
		case 2:
			titleView.setText("乐钱充值卡");
			if (null == rechargeCardFragment) {
				rechargeCardFragment = new MycapitalRechargecardFragment();
            }
            transaction.replace(R.id.act_mycapital_framelayout, rechargeCardFragment);
			break;
		case 3:
			titleView.setText("充值记录");
			if (null == rechargeRecordsFragment) {
				rechargeRecordsFragment = new MycapitalRechargerecordsFragment();
            }
            transaction.replace(R.id.act_mycapital_framelayout, rechargeRecordsFragment);
			break;
		case 4:
			titleView.setText("我要提现");
			if (null == withdrawFragment) {
				withdrawFragment = new MycapitalWithdrawFragment();
            }
            transaction.replace(R.id.act_mycapital_framelayout, withdrawFragment);
			break;
		case 5:
			titleView.setText("提现记录");
			if (null == withdrawRecordsFragment) {
				withdrawRecordsFragment = new MycapitalWithdrawrecordsFragment();
            }
            transaction.replace(R.id.act_mycapital_framelayout, withdrawRecordsFragment);
			break;
		case 6:
			titleView.setText("资金流水");
			if (null == fundRunningWaterFragment) {
				fundRunningWaterFragment = new MycapitalFundrunningwaterFragment();
            }
            transaction.replace(R.id.act_mycapital_framelayout, fundRunningWaterFragment);
			break;
		}
		// Committed once, for whichever branch ran.
		transaction.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the call in onPause, so Umeng analytics can track how long this screen is in
		// the foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
