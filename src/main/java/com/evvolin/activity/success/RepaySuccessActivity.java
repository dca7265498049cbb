package com.evvolin.activity.success;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;
import com.evvolin.util.CountDownTimerBase;

/**
 * Shown after a repayment. It closes itself after 5 seconds or when the third line is tapped,
 * back to the repay list, which reloads on resume.
 */
public class RepaySuccessActivity extends BaseActivity {

    private TextView line2TextView;
    private static SuccessCountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_find_password_success_layout);
        checkNetwork();
        View titleLayout = findViewById(R.id.act_find_password_success_title);
        ((TextView) titleLayout.findViewById(R.id.title_tv)).setText("我要还款");
        titleLayout.findViewById(R.id.title_back_iB).setVisibility(View.INVISIBLE);
        titleLayout.findViewById(R.id.title_home_iB).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.act_success_string1)).setText("还款成功");
        line2TextView = (TextView) findViewById(R.id.act_success_string2);
        line2TextView.setText("（5秒后自动跳转，");
        findViewById(R.id.act_success_string3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countDownTimer.onFinish();
            }
        });
        countDownTimer = new SuccessCountDownTimer(5 * 1000, 1000);
        countDownTimer.start();
    }

    class SuccessCountDownTimer extends CountDownTimerBase {

        public SuccessCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (isFinishing()) {
                countDownTimer.cancel();
                return;
            }
            line2TextView.setText("（" + millisUntilFinished / 1000 + "秒后自动跳转，");
        }

        @Override
        public void onFinish() {
            finish();
        }
    }
}
