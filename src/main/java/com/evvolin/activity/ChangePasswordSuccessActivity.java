/*
 * Shows a success message after the login password changes, then runs a 5 second countdown that
 * opens LoginActivity. onCreate fills the views, hides both title buttons and starts the timer,
 * which is kept in a static field so finish() and the timer's own tick check can cancel it. Each
 * tick writes the remaining seconds; the finish callback starts the login screen and closes this
 * one.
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
 * 修改登入密码成功界面
 *
 */
public class ChangePasswordSuccessActivity extends BaseActivity {
    private RelativeLayout titleLayout;
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton homeButton;
    private ImageView successIcon;
    private TextView messageView;
    private TextView subMessageView;
    private TextView countdownView;

    /**
     * Static, so it is shared by every instance of this screen; the timer started by the most
     * recent onCreate is the one cancelled.
     */
    private static PasswordCountdown countdown;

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

        titleText.setText("修改登录密码");
        // With both title buttons hidden, the screen is left either by the countdown or by
        // finishing it another way.
        backButton.setVisibility(View.INVISIBLE);
        homeButton.setVisibility(View.INVISIBLE);
    }

    private void startCountdown() {
        messageView.setText("修改密码成功，请重新登录");
        subMessageView.setText("");
        subMessageView.setVisibility(View.GONE);
        // 5000 ms in total with 1000 ms between ticks; the countdown callbacks drive the text and
        // the final jump.
        countdown = new PasswordCountdown(5000, 1000);
        countdown.start();
    }

    @Override
    public void finish() {
        super.finish();
        // Every close stops the timer, including the finish() that onFinish itself calls.
        countdown.cancel();
    }

    class PasswordCountdown extends CountDownTimerBase {

        public PasswordCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // A tick that arrives after the screen started finishing cancels the timer and leaves
            // the views unchanged.
            if (ChangePasswordSuccessActivity.this.isFinishing()) {
                countdown.cancel();
                return;
            }
            // Integer division truncates, so a tick with 3999 ms left shows 3 seconds.
            countdownView.setText(millisUntilFinished / 1000 + "秒后自动跳转");
        }

        @Override
        public void onFinish() {
            Intent intent = new Intent(ChangePasswordSuccessActivity.this, LoginActivity.class);
            // CLEAR_TOP removes activities above an existing LoginActivity so that login becomes
            // the top screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ChangePasswordSuccessActivity.this.startActivity(intent);
            ChangePasswordSuccessActivity.this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Umeng analytics SDK needs onResume and onPause called in pairs to record how long
        // this page is visible.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
