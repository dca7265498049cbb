/*
 * Shows success after bank card details are completed, reusing the password success layout with
 * different texts. initContent starts a five-second FullBankcardCountDownTimer that updates line
 * two each second and finishes the activity on completion. Tapping line three cancels the timer
 * and runs its onFinish at once. The timer is an instance field and is cancelled again in
 * onDestroy, so no callbacks run after the activity is destroyed.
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

public class FullBankcardSuccessActivity extends BaseActivity {

    private ImageView successIcon ;

    private TextView line1TextView;
    private TextView line2TextView;
    private TextView line3TextView;

    /**
     * The timer is an instance field, so onDestroy and the line three listener act on this
     * screen's own timer.
     */
    private FullBankcardCountDownTimer countDownTimer;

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

    @Override
    protected void onDestroy() {
        // The field is null only if onCreate stopped before initContent assigned it.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }


    private void initViews() {
        // Reuses the password success layout, so the ids below are that layout's ids.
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
        titleText.setText("补充银行卡信息");
        backButton.setVisibility(View.INVISIBLE);
        // Back and home are both hidden, so the timer or the line three tap closes the screen.
        homeButton.setVisibility(View.INVISIBLE);

    }

    private void initContent() {
        line1TextView.setText("补充银行卡信息成功");
        // Placeholder text shown until the first tick replaces it.
        line2TextView.setText("（5秒后自动跳转，");
        successIcon.setImageResource(R.mipmap.success);     //设置成功图片
        // The listener is attached before the timer is created. A tap arrives only after onCreate
        // returns, and by then countDownTimer is set.
        line3TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the timer and calls onFinish() directly to finish at once.
                countDownTimer.cancel();
                countDownTimer.onFinish();
            }
        });
        // 5 * 1000 = 5000 ms in 1000 ms steps.
        countDownTimer = new FullBankcardCountDownTimer(5 * 1000, 1000);
        countDownTimer.start();
    }

    class FullBankcardCountDownTimer extends CountDownTimerBase {

        public FullBankcardCountDownTimer(long millisInFuture,long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The outer field holds the only timer this activity creates, so this cancels the
            // timer that is ticking.
            if (isFinishing()){
                countDownTimer.cancel();
                return;
            }
            // For example, 3100 ms remaining shows as （3秒后自动跳转，.
            line2TextView.setText("（" + millisUntilFinished / 1000 + "秒后自动跳转，");

        }

        @Override
        public void onFinish() {
            // Reached either when the countdown ends or from the line three tap. onDestroy later
            // cancels the timer again, which has no further effect here.
            finish();
        }
    }


}
