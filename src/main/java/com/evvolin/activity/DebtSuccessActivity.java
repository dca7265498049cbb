/*
 * Shows a success message after a listing, counts down five seconds, then opens the projects list
 * or the debts list, chosen by the sourse extra, and closes itself. onCreate reads the extras,
 * finds the views and starts a CountDown that rewrites the countdown text on each tick. Tapping
 * the hint text ends the wait early. onDestroy cancels the timer so a pending finish does not
 * navigate from a destroyed screen.
 */
package com.evvolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;
import com.evvolin.util.CountDownTimerBase;

/**
 * 上架成功提示
 *
 */
public class DebtSuccessActivity extends BaseActivity {
	private RelativeLayout titleBar;
	private ImageButton backButton, homeButton;
	private TextView titleText;
	private ImageView successIcon;
	private TextView messageText, countdownText, hintText;
	
	private String source, message;
	private CountDown countDown;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		source = getIntent().getExtras().getString("sourse");
		// show is optional; without it the default listing message is shown.
		message = getIntent().getExtras().getString("show", "您的出让已上架");
		initViews();
		startCountdown();
	}

	@Override
	protected void onDestroy() {
		if(countDown != null) {
			countDown.cancel();
		}
		super.onDestroy();
	}

	// 初始化视图组件
	private void initViews() {
		setContentView(R.layout.act_find_password_success_layout);
		initTitleBar();

		successIcon = (ImageView) findViewById(R.id.act_success_iv);
		messageText = (TextView) findViewById(R.id.act_success_string1);
		countdownText = (TextView) findViewById(R.id.act_success_string2);
		hintText = (TextView) findViewById(R.id.act_success_string3);
	}

	// 初始化标题
	private void initTitleBar() {
		titleBar = (RelativeLayout) findViewById(R.id.act_find_password_success_title);
		titleText = (TextView) titleBar.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);

		titleText.setText("出让成功");
		backButton.setVisibility(View.INVISIBLE);
		homeButton.setVisibility(View.INVISIBLE);
	}
	
	// 开始计时
	private void startCountdown() {
		messageText.setText(message);
		countdownText.setText("（5秒后自动跳转到我的项目/出让列表，");
		successIcon.setImageResource(R.mipmap.success);
		hintText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stops the timer and runs the navigation at once.
				countDown.cancel();
				countDown.onFinish();
			}
		});
		
		// 5000 ms in total with a tick every 1000 ms. Integer division truncates, so a tick with
		// 3999 ms left shows 3.
		countDown = new CountDown(5 * 1000, 1000);
		countDown.start();
	}
	
	class CountDown extends CountDownTimerBase {
		public CountDown(long millisInFuture, long countDownInterval) {
	        super(millisInFuture, countDownInterval);
	    }
		
		@Override
		public void onTick(long millisUntilFinished) {
			// Once the activity is finishing, ticks stop updating the text and cancel the timer.
			if(isFinishing()) {
				countDown.cancel();
			} else {
				countdownText.setText("（" + millisUntilFinished / 1000 + "秒后自动跳转到我的项目/出让列表，");
			}
		}
		
		@Override
		public void onFinish() {
			// A sourse of project opens MyProjectsActivity and debt opens MyDebtsActivity; any
			// other value only closes this screen. The hint click also calls this directly.
			if(source.equals("project")) {
				Intent intent = new Intent(DebtSuccessActivity.this, MyProjectsActivity.class);
				startActivity(intent);
			} else if(source.equals("debt")) {
				Intent intent = new Intent(DebtSuccessActivity.this, MyDebtsActivity.class);
				startActivity(intent);
			}
			finish();
		}
	}
}
