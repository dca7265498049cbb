/*
 * Shows a registration-success screen that counts down five seconds, then opens LoginActivity and
 * finishes. setupContent fills in the texts and starts a RegisterSuccessCountDown held in a static
 * field. Each tick rewrites the seconds left. Tapping the confirm text stops the timer and runs
 * its onFinish at once.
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

public class RegisterSuccessActivity extends BaseActivity {

    private RelativeLayout titleLayout;
    private TextView titleText;
    private ImageButton backButton, homeButton;
    private ImageView successIcon;
    private TextView line1Text, countdownText, confirmText;
    /**
     * Static, so the field is shared by every instance; setupContent cancels any earlier timer
     * before creating a new one, so an old countdown stops there.
     */
    private static RegisterSuccessCountDown countDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        setupContent();
    }

    private void initViews() {
        setContentView(R.layout.act_find_password_success_layout);
        initTitleBar();
        successIcon = (ImageView) findViewById(R.id.act_success_iv);
        line1Text = (TextView) findViewById(R.id.act_success_string1);
        countdownText = (TextView) findViewById(R.id.act_success_string2);
        confirmText = (TextView) findViewById(R.id.act_success_string3);
    }

    private void initTitleBar() {
        titleLayout = (RelativeLayout) findViewById(R.id.act_find_password_success_title);
        titleText = (TextView) titleLayout.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);

        titleText.setText("免费注册");
        backButton.setVisibility(View.INVISIBLE);
        homeButton.setVisibility(View.INVISIBLE);
    }

    private void setupContent() {
        line1Text.setText("注册成功，请登录");
        countdownText.setText("（5秒后自动跳转，");
        successIcon.setImageResource(R.mipmap.success);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the timer, then runs the same navigation the countdown would run at its
                // end, without waiting.
                countDown.cancel();
                countDown.onFinish();
            }
        });
        if (countDown != null) {
            countDown.cancel();
        }
        // The countdown lasts 5000 ms with 1000 ms ticks; a tick with 3999 ms left shows 3,
        // because integer division truncates.
        countDown = new RegisterSuccessCountDown(5 * 1000, 1000);
        countDown.start();
    }

    class RegisterSuccessCountDown extends CountDownTimerBase {

        public RegisterSuccessCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // If the screen is already closing, the tick cancels the timer instead of updating the
            // text.
            if (RegisterSuccessActivity.this.isFinishing()) {
                countDown.cancel();
            } else {
                countdownText.setText("（" + millisUntilFinished / 1000 + "秒后自动跳转，");
            }
        }

        @Override
        public void onFinish() {
            Intent intent = new Intent(RegisterSuccessActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
