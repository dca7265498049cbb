/*
 * Shows two fragments as swipeable tabs for the project transfer screen, with a ViewPager holding
 * the fragments and a tab strip attached to it. onCreate first copies invest_id, project_type and
 * sourse from the intent into public fields. It then finds the views, wires the title buttons and
 * builds the pager, in that order, because the listeners and the pager use the views found first.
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
import com.evvolin.framgent.DebtMyprojectLeftFragment;
import com.evvolin.framgent.DebtMyprojectRightFragment;
import com.evvolin.view.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 债权转让—项目出让
 *
 */

public class DebtMyprojectActivity extends BaseActivity {
	private RelativeLayout titleBar;
	private ImageButton backButton, homeButton;
	private TextView titleText;
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	private ArrayList<Fragment> fragments;
	
	private String tag = "DebtMyprojectActivity";
	/**
	 * Listed in the same order as the fragments added in initPager.
	 */
	private String[] tabTitles = {  "原价出让", "折价出让" };
	
	/**
	 * Filled from the intent extras before the fragments are created in initPager.
	 */
	public String investId;
	public String source;
	public int projectType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The intent must carry extras. sourse is read under that spelling, and a missing
		// project_type reads as 0.
		investId = getIntent().getExtras().getString("invest_id");
		projectType = getIntent().getExtras().getInt("project_type");
		source = getIntent().getExtras().getString("sourse");
		
		initViews();
		setupListeners();
		// Builds the pager only after the views are found.
		initPager();
	}

	private void initPager() {
		fragments = new ArrayList<>(); 
		fragments.add(new DebtMyprojectLeftFragment());
		fragments.add(new DebtMyprojectRightFragment());
		viewPager.setAdapter(new TitledPagerAdapter(getFragmentManager(), fragments, tabTitles));
		tabStrip.setViewPager(viewPager);
	}

	private void initViews() {
		setContentView(R.layout.act_debt_myproject_layout);
		checkNetwork();
		titleBar = (RelativeLayout)findViewById(R.id.act_debt_myproject_title);
		titleText = (TextView)titleBar.findViewById(R.id.title_tv);
		backButton = (ImageButton)titleBar.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton)titleBar.findViewById(R.id.title_home_iB);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
	}
	
	private void setupListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		// The home button shows the login image and opens IndexActivity with index 4.
		// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing IndexActivity instead of
		// stacking a new one.
		homeButton.setBackgroundResource(R.mipmap.login);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(DebtMyprojectActivity.this,
						IndexActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 4);
				intent.putExtras(bundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		titleText.setText("项目出让");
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
