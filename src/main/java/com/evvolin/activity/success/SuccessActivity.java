package com.evvolin.activity.success;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;
import com.evvolin.util.CountDownTimerBase;

/**
 * The success screens of this package: a message, then after 5 seconds, or when the third line is
 * tapped, onDone() (by default the screen closes, back to where the user came from).
 */
public abstract class SuccessActivity extends BaseActivity {

    private TextView line2TextView;
    private CountDownTimerBase countDownTimer;

    /** The title, the message, and the words of the countdown line after "（n秒后". */
    protected abstract String[] texts();

    protected void onDone() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_find_password_success_layout);
        checkNetwork();
        final String[] texts = texts();
        View titleLayout = findViewById(R.id.act_find_password_success_title);
        ((TextView) titleLayout.findViewById(R.id.title_tv)).setText(texts[0]);
        titleLayout.findViewById(R.id.title_back_iB).setVisibility(View.INVISIBLE);
        titleLayout.findViewById(R.id.title_home_iB).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.act_success_string1)).setText(texts[1]);
        line2TextView = (TextView) findViewById(R.id.act_success_string2);
        line2TextView.setText("（5秒后" + texts[2]);
        findViewById(R.id.act_success_string3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countDownTimer.cancel();
                countDownTimer.onFinish();
            }
        });
        countDownTimer = new CountDownTimerBase(5 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isFinishing()) {
                    cancel();
                    return;
                }
                line2TextView.setText("（" + millisUntilFinished / 1000 + "秒后" + texts[2]);
            }

            @Override
            public void onFinish() {
                if (isFinishing()) {
                    return;
                }
                onDone();
            }
        };
        countDownTimer.start();
    }
}
