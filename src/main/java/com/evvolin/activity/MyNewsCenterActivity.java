/*
 * Hosts the message-center pages in one frame chosen by the "index" extra; only index 1 is mapped,
 * to the alert-settings page. onCreate reads the index and sets up the layout and title-bar views.
 * It then wires back and home and shows the page. Resume and pause are reported to Umeng
 * analytics.
 */
package com.evvolin.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;
import com.evvolin.framgent.MynewscenterAlertserviceFragment;
import com.umeng.analytics.MobclickAgent;

public class MyNewsCenterActivity extends BaseActivity{
	
	private FrameLayout contentFrame;
	private int pageIndex;
	private RelativeLayout titleBar;
	private TextView titleText;
	private ImageButton backButton;
	private ImageButton homeButton;
	
	private MynewscenterAlertserviceFragment alertServiceFragment;
	
	FragmentManager fragmentManager;
	
	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int index) {
		pageIndex = index;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// A missing "index" yields 0, which has no case below, so the frame stays empty and the
		// title keeps the layout's text.
		setPageIndex(bundle.getInt("index"));
		initViews();
		initListeners();
	}

	private void initViews() {
		setContentView(R.layout.act_mynewscenter_layout);
		checkNetwork();
		
		titleBar = (RelativeLayout) findViewById(R.id.act_mynewscenter_title);
		titleText = (TextView) titleBar.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);
	}
	
	private void initListeners() {
		homeButton.setVisibility(View.VISIBLE);
		homeButton.setBackgroundResource(R.mipmap.login);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyNewsCenterActivity.this.finish();
			}
		});
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyNewsCenterActivity.this, IndexActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 4);
				// Home reopens IndexActivity with index 4 and CLEAR_TOP, closing the activities
				// above it if it is already in the task.
				intent.putExtras(bundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		// Set before showFragment, which begins its transaction on it.
		fragmentManager = getFragmentManager();
		showFragment(getPageIndex());
	}
	
	public void showFragment(int index) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		switch (index) {
		case 1:
			titleText.setText("提醒设置");
			// Created once and reused when showFragment is called again with index 1.
			if (alertServiceFragment == null)
				alertServiceFragment = new MynewscenterAlertserviceFragment();
			transaction.replace(R.id.act_mynewscenter_framelayout, alertServiceFragment);
			break;
		}
		// Committed even when no case matched, which leaves the frame as it was.
		transaction.commit();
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
