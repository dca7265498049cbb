/*
 * Shows a success message after the phone number changes, then runs a 5 second countdown that
 * opens LoginActivity. onCreate sets the layout, hides both title buttons and starts a timer kept
 * in a static field. Each tick shows the whole seconds left and cancels the timer if the screen is
 * finishing; the last callback starts login and finishes, which cancels the timer again.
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
import com.umeng.analytics.MobclickAgent;

/**
 * 手机号修改成功
 */
public class ChangePhoneSuccessActivity extends BaseActivity {
    private RelativeLayout titleLayout;
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton homeButton;
    private ImageView successIcon;
    private TextView messageView;
    private TextView subMessageView;
    private TextView countdownView;

    /**
     * Static, so all instances share one reference; a newer screen replaces the timer that
     * finish() cancels.
     */
    private static PhoneCountdown countdown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContentViews();
        initTitleBar();
        startCountdown();
    }

    private void initContentViews() {
        setContentView(R.layout.act_success_layout);
        checkNetwork();
        messageView = (TextView) findViewById(R.id.act_success_string1);
        subMessageView = (TextView) findViewById(R.id.act_success_string2);
        countdownView = (TextView) findViewById(R.id.act_success_string3);
        successIcon = (ImageView) findViewById(R.id.act_success_iv);
    }

    /**
     * 初始化title条
     */
    private void initTitleBar() {
        titleLayout = (RelativeLayout) findViewById(R.id.act_success_title);
        titleText = (TextView) titleLayout.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);

        titleText.setText("修改手机号码");
        backButton.setVisibility(View.INVISIBLE);
        // Hiding back and home means the user cannot leave before the countdown opens login.
        homeButton.setVisibility(View.INVISIBLE);
    }

    private void startCountdown() {
        messageView.setText("修改手机号码成功，请重新登录");
        subMessageView.setText("");
        subMessageView.setVisibility(View.GONE);
        // 5000 ms total with 1000 ms between ticks drives the countdown text and the final
        // redirect.
        countdown = new PhoneCountdown(5000, 1000);
        countdown.start();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every close, so the timer cannot keep writing to this screen after it leaves.
        countdown.cancel();
    }

    class PhoneCountdown extends CountDownTimerBase {

        public PhoneCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // A tick after finishing began stops the timer instead of updating a closing screen.
            if (ChangePhoneSuccessActivity.this.isFinishing()) {
                countdown.cancel();
                return;
            }
            // Whole seconds by integer division, so 2500 ms remaining shows as 2.
            countdownView.setText(millisUntilFinished / 1000 + "秒后自动跳转");
        }

        @Override
        public void onFinish() {
            Intent intent = new Intent(ChangePhoneSuccessActivity.this, LoginActivity.class);
            // CLEAR_TOP makes an existing LoginActivity the top screen by removing what lies above
            // it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ChangePhoneSuccessActivity.this.startActivity(intent);
            ChangePhoneSuccessActivity.this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call so the Umeng analytics SDK can time this page's visibility.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
