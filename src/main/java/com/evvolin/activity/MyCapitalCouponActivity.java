/*
 * Presents coupons as four swipeable pages: unused, used, expired and sending coupons. A ViewPager
 * with a tab strip drives the pages. onCreate looks up the views, fills the title bar and then
 * builds the page list and adapter, in that order, since setupViewPager needs the pager and strip
 * already found. The sending page is also held in a field, so the permission callback can call its
 * share method once the user answers a permission prompt. setCurrentTab lets callers jump to a
 * page by position.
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
import com.evvolin.framgent.MyCouponOverdueFragment;
import com.evvolin.framgent.MyCouponSendFragment;
import com.evvolin.framgent.MyCouponUnusedFragment;
import com.evvolin.framgent.MyCouponUsedFragment;
import com.evvolin.view.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class MyCapitalCouponActivity extends BaseActivity {
	private RelativeLayout titleBar;
	private TextView titleView;
	private ImageButton backButton;
	private ImageButton homeButton;
	
	private PagerSlidingTabStrip slidingTabs;
	private ViewPager viewPager;
	
	/**
	 * Titles line up by position with the fragments added in setupViewPager; index 3 is the
	 * sending page.
	 */
	private String[] tabTitles = {"未使用", "已使用", "已过期", "发优惠券"};
	
	/**
	 * Kept apart from the list because onRequestPermissionsResult calls share() on it.
	 */
	private MyCouponSendFragment sendFragment;
	
	private ArrayList<Fragment> fragments;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initView();
		initListeners();
		setupViewPager();
	}

	private void initView() {
		setContentView(R.layout.act_mycoupon_layout);
		checkNetwork();
		titleBar = (RelativeLayout) findViewById(R.id.act_mycoupon_title);
		titleView = (TextView) titleBar.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);
		
		slidingTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
	}
	
	private void initListeners(){
		titleView.setText("优惠券");
		homeButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyCapitalCouponActivity.this.finish();
			}
		});
		homeButton.setBackgroundResource(R.mipmap.login);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(MyCapitalCouponActivity.this, IndexActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 4);
				it.putExtras(bundle);
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MyCapitalCouponActivity.this.startActivity(it);
			}
		});
	}
	
	private void setupViewPager(){
		sendFragment = new MyCouponSendFragment();
		fragments = new ArrayList<Fragment>();
		fragments.add(new MyCouponUnusedFragment());
		fragments.add(new MyCouponUsedFragment());
		fragments.add(new MyCouponOverdueFragment());
		// Added last, so both its page and its title sit at index 3.
		fragments.add(sendFragment);
		
		TitledPagerAdapter adapter = new TitledPagerAdapter(getFragmentManager(), fragments, tabTitles);
		viewPager.setAdapter(adapter);
		
		// The adapter is attached first, then the tab strip is linked to the same pager.
		slidingTabs.setViewPager(viewPager);
	}
	
	/**
	 * Selects a page by position; for example, setCurrentTab(3) shows the sending page.
	 */
	public void setCurrentTab(int idx){
		viewPager.setCurrentItem(idx);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Counts the denied permissions. Zero to three denials still share to Weibo; four or
		// more show a toast. For example, 2 denied out of 5 still shares.
		if(requestCode == PERMISSION_REQUEST_CODE){
			// An empty grantResults array leaves denied at 0, so share() still runs.
			int denied = 0;
			for(int i = 0; i < grantResults.length; i++){
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED){//当某一权限被禁止授权时
					denied++;
				}
			}
			if(denied <= 3){
				sendFragment.share();
			}
			else{
				Toast.makeText(this, "微博分享需要权限，请同意后分享", Toast.LENGTH_SHORT).show();
			}
		}else {
			// Request codes other than PERMISSION_REQUEST_CODE pass to the superclass unchanged.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so Umeng analytics records the time this screen is shown.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
