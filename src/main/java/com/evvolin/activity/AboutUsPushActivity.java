package com.evvolin.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * Notification settings screen with one switch. Its changes call MiPushClient.resumePush or pausePush with the application
 * context.
 */
public class AboutUsPushActivity extends BaseActivity {
	private TextView titleText, pushText;
	private ImageButton backButton,homeButton;
	private RelativeLayout titleLayout, pushLayout;
	private CheckBox pushSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must run before initListeners: it inflates the layout and looks up every view
		// that initListeners dereferences.
		initViews();
		initListeners();
	}

	private void initViews() {
		setContentView(R.layout.act_aboutus_push_layout);
		checkNetwork();
		titleLayout = (RelativeLayout) findViewById(R.id.act_aboutus_push_title);
		titleText = (TextView) titleLayout.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
		pushLayout = (RelativeLayout) findViewById(R.id.act_aboutus_push_push);
		pushText = (TextView) pushLayout
				.findViewById(R.id.item_text_open_tv);
		pushSwitch = (CheckBox) pushLayout
				.findViewById(R.id.item_text_open_btn);
	}

	private void initListeners() {
		titleText.setText("通知设置");
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		homeButton.setVisibility(View.VISIBLE);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutUsPushActivity.this, IndexActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		pushText.setText("允许通知");
		// The switch starts as last chosen (on at first). It is set before the listener is
		// attached, so this initial setChecked makes no push call.
		final SharedPreferences config = getSharedPreferences("user_config", MODE_PRIVATE);
		pushSwitch.setChecked(config.getBoolean("push_open", true));
		pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				config.edit().putBoolean("push_open", isChecked).apply();
				if (isChecked) {// 开启推送
					MiPushClient.resumePush(getApplicationContext(), null);
				} else {// 关闭推送
					MiPushClient.pausePush(getApplicationContext(),null);
				}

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
