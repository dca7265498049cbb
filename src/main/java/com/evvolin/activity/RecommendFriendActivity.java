/*
 * Shows the refer-a-friend screen as three swipeable tabs. onCreate sets the layout and finds the
 * views, then configures the title bar and builds the pager. The pager's adapter holds the three
 * fragments and the tab titles in matching order, and the strip follows the pager. selectPage
 * switches tabs from outside, and a Weibo-sharing permission result is forwarded to the first
 * tab's fragment.
 */
package com.evvolin.activity;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.adapter.TitledPagerAdapter;
import com.evvolin.base.BaseActivity;
import com.evvolin.framgent.RecommendFriendBonusDetailsFragment;
import com.evvolin.framgent.RecommendFriendDoneFragment;
import com.evvolin.framgent.RecommendFriendNowFragment;
import com.evvolin.view.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class RecommendFriendActivity extends BaseActivity {

	private RelativeLayout titleBar;
	private TextView titleText;
	private ImageButton backButton, homeButton;
	
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	
	private RecommendFriendNowFragment nowFragment;
	private ArrayList<Fragment> fragments;
	/**
	 * Titles are matched by position to the fragments list built in setupPager, so reordering one
	 * requires reordering the other.
	 */
	private String[] tabTitles = new String[] { "立即推荐", "已推荐用户", "奖金明细" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initViews sets the content view and finds the views that setupTitleBar and setupPager
		// then use, so it must run first.
		initViews();
		
		setupTitleBar();
		setupPager();
	}

	private void initViews() {
		setContentView(R.layout.act_recommend_friend_layout);
		checkNetwork();
		
		titleBar = (RelativeLayout) findViewById(R.id.act_recommend_friend_title);
		titleText = (TextView) titleBar.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);
		
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		
	}

	private void setupTitleBar() {
		titleText.setText("推荐好友");
		
		// The right button gets the login icon and opens IndexActivity with index 4 and
		// FLAG_ACTIVITY_CLEAR_TOP. Unlike back, it does not finish this screen.
		homeButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		homeButton.setBackgroundResource(R.mipmap.login);
		homeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(RecommendFriendActivity.this, IndexActivity.class);
				
				Bundle bundle = new Bundle();
				bundle.putInt("index", 4);
				i.putExtras(bundle);
				
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				RecommendFriendActivity.this.startActivity(i);
				
			}
		});
	}

	private void setupPager() {
		// The first tab's fragment is kept in a field so the permission result can call
		// shareToWeibo on it.
		nowFragment = new RecommendFriendNowFragment();
		fragments = new ArrayList<Fragment>();
		fragments.add(nowFragment);
		fragments.add(new RecommendFriendDoneFragment());
		fragments.add(new RecommendFriendBonusDetailsFragment());
		
		// The adapter is set on the pager before the strip is attached, so the strip is bound to a
		// pager that already has its pages.
		TitledPagerAdapter pagerAdapter = new TitledPagerAdapter(getFragmentManager(), fragments, tabTitles);
		viewPager.setAdapter(pagerAdapter);
		tabStrip.setViewPager(viewPager);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		if (requestCode == PERMISSION_REQUEST_CODE) {
			
			// Sharing is attempted unless more than three permissions are denied. For example, two
			// denied out of four still calls shareToWeibo on the first tab's fragment.
			int refuseCount = 0;
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					refuseCount = refuseCount + 1;
				}
			}
			
			if (refuseCount > 3) {
				Toast.makeText(RecommendFriendActivity.this, "微博分享需要权限，请同意后分享", Toast.LENGTH_SHORT).show();
			}else {
				nowFragment.shareToWeibo();
			}
			
		}else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * refreshTabs is called after setCurrentItem so the strip is refreshed for the newly selected
	 * page.
	 */
	public void selectPage(int index) {
		viewPager.setCurrentItem(index);
		tabStrip.refreshTabs();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(RecommendFriendActivity.this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(RecommendFriendActivity.this);
	}

}
