/*
 * Shows a fixed page whose title reads as a wireless network connection notice. Its back button
 * closes the page, and its home button is hidden. onResume and onPause report the activity to
 * MobclickAgent.
 */
package com.evvolin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.umeng.analytics.MobclickAgent;

public class NonetActivity extends Activity {

	
	private RelativeLayout titleBar;
	private TextView titleText;
	private ImageButton backButton;
	private ImageButton homeButton;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
		setupViews();
	}
	private void initViews(){
		// The layout is set before the lookups, because titleBar and its child views come from it.
		setContentView(R.layout.act_nonet_layout);
		titleBar = (RelativeLayout) findViewById(R.id.act_nonet_title);
		titleText = (TextView) titleBar.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);
		homeButton.setVisibility(View.INVISIBLE);
	}
	
	private void setupViews(){
		titleText.setText("无线网络连接");
		backButton.setOnClickListener(new OnClickListener() {
			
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
	};
	
	@Override
	protected void onPause() {
		// Here the agent is notified before super.onPause, the reverse of the order used in
		// onResume.
		MobclickAgent.onPause(this);
		super.onPause();
	};
}
