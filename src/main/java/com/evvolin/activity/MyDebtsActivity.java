/*
 * onCreate inflates the layout and fills the shared title bar with the 我的转让 title, a visible home
 * button and back/home handlers. It then builds a fixed list of fragments and hands it, with the
 * tab titles, to a TitledPagerAdapter on the ViewPager, and links the tab strip afterward. The
 * pages are created once per activity instance and are not rebuilt. Back finishes the screen, home
 * goes to IndexActivity, and resume and pause are reported to Umeng analytics.
 */
package com.evvolin.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.adapter.TitledPagerAdapter;
import com.evvolin.base.BaseActivity;
import com.evvolin.framgent.MyDebtsAllFragment;
import com.evvolin.framgent.MyDebtsCandebtFragment;
import com.evvolin.framgent.MyDebtsChechanFragment;
import com.evvolin.framgent.MyDebtsDebtFragment;
import com.evvolin.framgent.MyDebtsDebtingFragment;
import com.evvolin.framgent.MyDebtsOverdueFragment;
import com.evvolin.framgent.MyDebtsProjectDoneFragment;
import com.evvolin.framgent.MyDebtsWarningFragment;
import com.evvolin.view.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * "My transfers" screen with eight swipeable tabs, one fragment per tab (the last lists cancelled sales).
 */
public class MyDebtsActivity extends BaseActivity {
	private RelativeLayout titleBar;
	private TextView titleView;
	private ImageButton backButton;
	private ImageButton homeButton;
	
	private PagerSlidingTabStrip slidingTabs;
	private ViewPager viewPager;
	
	/**
	 * Eight titles matched by position with the eight fragments in setupViewPager; for example,
	 * title 7 (撤单) goes with MyDebtsChechanFragment.
	 */
	private String[] tabTitles = {"    全部    ", "    可出让    ", "    出让中    ", "    已出让    ",
									"逾期处理", "风险预警", "项目完成", "撤单"};
	
	private ArrayList<Fragment> fragments;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initView();
		initListeners();
		// Runs last because it uses the viewPager and slidingTabs found in initView.
		setupViewPager();
	}

	private void initView() {
		setContentView(R.layout.act_mydebts_layout);
		checkNetwork();
		titleBar = (RelativeLayout) findViewById(R.id.act_mydebts_title);
		titleView = (TextView) titleBar.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);
		
		slidingTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
	}
	
	private void initListeners(){
		titleView.setText("我的转让");
		homeButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyDebtsActivity.this.finish();
			}
		});
		homeButton.setBackgroundResource(R.mipmap.login);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(MyDebtsActivity.this, IndexActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 4);
				it.putExtras(bundle);
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// With FLAG_ACTIVITY_CLEAR_TOP, if IndexActivity already sits lower in the task,
				// the activities above it are closed, this one included.
				MyDebtsActivity.this.startActivity(it);
			}
		});
	}
	
	private void setupViewPager(){
		fragments = new ArrayList<Fragment>();
		// The order of these adds sets the tab order; adding or removing a page needs the same
		// change in tabTitles.
		fragments.add(new MyDebtsAllFragment());
		fragments.add(new MyDebtsCandebtFragment());
		fragments.add(new MyDebtsDebtingFragment());
		fragments.add(new MyDebtsDebtFragment());
		fragments.add(new MyDebtsOverdueFragment());
		fragments.add(new MyDebtsWarningFragment());
		fragments.add(new MyDebtsProjectDoneFragment());
		fragments.add(new MyDebtsChechanFragment());
		
		TitledPagerAdapter adapter = new TitledPagerAdapter(getFragmentManager(), fragments, tabTitles);
		viewPager.setAdapter(adapter);
		
		// The adapter is set before the strip is linked to the pager.
		slidingTabs.setViewPager(viewPager);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so Umeng analytics records the time on this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
