/*
 * Shows the result after a successful password reset and closes itself automatically. initContent
 * fills the texts and starts a five-second SuccessCountDownTimer that rewrites line two each
 * second and finishes the activity when it ends. Tapping line three finishes the screen at once,
 * and the title's back and home buttons are both hidden.
 */
package com.evvolin.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;
import com.evvolin.util.CountDownTimerBase;

public class FindPasswordSuccessActivity extends BaseActivity {

    private ImageView successIcon ;

    private TextView line1TextView;
    private TextView line2TextView;
    private TextView line3TextView;

    /**
     * The timer is static and is replaced each time initContent runs. The instance itself stops at
     * its next tick once the activity is finishing.
     */
    private static SuccessCountDownTimer countDownTimer;

    private RelativeLayout titleLayout;
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton homeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initContent();
    }


    private void initViews() {
        setContentView(R.layout.act_find_password_success_layout);
        initTitle();
        successIcon = (ImageView) findViewById(R.id.act_success_iv);
        line1TextView = (TextView) findViewById(R.id.act_success_string1);
        line2TextView = (TextView) findViewById(R.id.act_success_string2);
        line3TextView = (TextView) findViewById(R.id.act_success_string3);
    }

    private void initTitle() {
        titleLayout = (RelativeLayout) findViewById(R.id.act_find_password_success_title);
        titleText = (TextView) titleLayout.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
        titleText.setText("密码设置成功");
        // Back is hidden on this screen, so the timer or the line three tap closes it.
        backButton.setVisibility(View.INVISIBLE);
        homeButton.setVisibility(View.INVISIBLE);

    }


    private void initContent() {
        line1TextView.setText("新登录密码设置成功");
        // Placeholder text shown until the first tick rewrites it with the remaining seconds.
        line2TextView.setText("（5秒后自动跳转到登录，");
        successIcon.setImageResource(R.mipmap.success);     //设置成功图片
        line3TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing here leaves the timer running, but its next onTick sees isFinishing()
                // and cancels it.
                finish();
            }
        });
        // 5 * 1000 = 5000 ms, updating every 1000 ms.
        countDownTimer = new SuccessCountDownTimer(5 * 1000, 1000);
        countDownTimer.start();
    }

    class SuccessCountDownTimer extends CountDownTimerBase {

        public SuccessCountDownTimer(long millisInFuture,long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // This stops a timer whose activity was already finished by the line three tap.
            if (isFinishing()){
                cancel();
                return;
            }

            // Remaining milliseconds are truncated to whole seconds, so 4200 ms shows as
            // （4秒后自动跳转到登录，.
            line2TextView.setText("（" + millisUntilFinished / 1000 + "秒后自动跳转到登录，");
        }

        @Override
        public void onFinish() {
            // When the countdown ends, the screen closes itself.
            finish();
        }
    }
}
