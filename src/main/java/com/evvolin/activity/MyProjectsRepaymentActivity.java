/*
 * Shows the investor's project repayments as two swipeable tabs, repaid and awaiting repayment,
 * under a title bar with back and home buttons. onCreate binds the views first, then wires the
 * title bar, then builds the two fragments and hands them with the titles array to a
 * TitledPagerAdapter. The tab strip is linked to the pager only after the adapter is set. Resume
 * and pause are reported to Umeng analytics.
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
import com.evvolin.framgent.ProjectsRepaymentNoFragment;
import com.evvolin.framgent.ProjectsRepaymentYesFragment;
import com.evvolin.view.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

//用于投资后的项目还款，内部设置了一个PagerSlidingTabStrip
public class MyProjectsRepaymentActivity extends BaseActivity {
	//标题栏布局
	private RelativeLayout titleBar;
	//标题
	private TextView titleText;
	//返回
	private ImageButton backButton;
	//替换成“首页”按钮
	private ImageButton homeButton;

	private PagerSlidingTabStrip tabStrip;

	private ViewPager viewPager;
	
	/**
	 * Built fresh on each initPager call. Index 0 is the repaid list and index 1 the pending list,
	 * matching the order of titles.
	 */
	private ArrayList<Fragment> fragments;
	/**
	 * Titles pair by index with the fragments added in initPager. The first title goes with
	 * ProjectsRepaymentYesFragment and the second with ProjectsRepaymentNoFragment, so keep
	 * both in the same order and length.
	 */
	private String[] titles = { "已还款", "待还款" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView sets the content view and binds every view field, so it must run before
		// initTitleBar and initPager, which use those fields.
		initView();
		initTitleBar();
		initPager();

	}


	private void initView() {
		setContentView(R.layout.act_projects_repayment_layout);
		checkNetwork();
		titleBar = (RelativeLayout) findViewById(R.id.act_projects_repayment_title);
		titleText = (TextView) titleBar.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);
		tabStrip = (PagerSlidingTabStrip)findViewById(R.id.tabs);
		viewPager = (ViewPager)findViewById(R.id.viewpager);
	}

	//初始化标题栏
	private void initTitleBar() {
		titleText.setText("项目还款");
		homeButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		homeButton.setBackgroundResource(R.mipmap.login);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Home opens IndexActivity with index 4 in the extras. FLAG_ACTIVITY_CLEAR_TOP
				// closes the activities above an IndexActivity already in the task instead of
				// stacking a new one. This activity does not call finish itself here.
				Intent intent = new Intent(MyProjectsRepaymentActivity.this,
						IndexActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 4);
				intent.putExtras(bundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MyProjectsRepaymentActivity.this.startActivity(intent);
			}
		});
	}
	
	private void initPager() {
		
		fragments = new ArrayList<Fragment>();
		fragments.add(new ProjectsRepaymentYesFragment());
		fragments.add(new ProjectsRepaymentNoFragment());
		
		viewPager.setAdapter(new TitledPagerAdapter(getFragmentManager(), fragments, titles));
		// Called after setAdapter, so the pager already holds both pages and their titles when the
		// strip is linked to it.
		tabStrip.setViewPager(viewPager);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the resumed session to Umeng analytics; onPause reports the matching pause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
