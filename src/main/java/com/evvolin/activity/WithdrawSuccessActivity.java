/*
 * Shows a result screen whose two text lines come from the title and description query parameters
 * of a VIEW intent's URI, then counts down five seconds and opens MyCapitalActivity with index 5.
 * RedirectCountDownTimer updates the countdown label each tick. The home button, finish and
 * onDestroy all cancel it so it cannot redirect after the user has left.
 */
package com.evvolin.activity;

import android.content.Intent;
import android.net.Uri;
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

public class WithdrawSuccessActivity extends BaseActivity {
    private RedirectCountDownTimer countDownTimer;
    private RelativeLayout titleLayout;
    private TextView titleTv;
    private ImageButton titleBackIB;
    private ImageButton titleHomeIB;
    private TextView tvString1;
    private TextView tvString2;
    private TextView tvCountdown;
    private ImageView ivSuccess;
    private String title;
    private String description;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Only an ACTION_VIEW intent with a URI supplies the texts; any other start leaves title
        // and description null.
        if(Intent.ACTION_VIEW.equals(intent.getAction())){
            Uri data = intent.getData();
            if(data != null){
                title = data.getQueryParameter("title");
                description = data.getQueryParameter("description");
            }
        }
        // Order matters here. initViews sets the layout the other two look up views in.
        // startCountdown must run last, since it fills the text views and assigns countDownTimer,
        // which finish, onDestroy and the home button dereference.
        initViews();
        initTitleBar();
        startCountdown();
    }

    private void initViews(){
        setContentView(R.layout.act_success_layout);
        checkNetwork();
        tvString1 = (TextView)findViewById(R.id.act_success_string1);
        tvString2 = (TextView)findViewById(R.id.act_success_string2);
        tvCountdown = (TextView)findViewById(R.id.act_success_string3);
        ivSuccess = (ImageView)findViewById(R.id.act_success_iv);
    }

    private void initTitleBar() {
        titleLayout = (RelativeLayout) this.findViewById(R.id.act_success_title);
        titleTv = (TextView) titleLayout.findViewById(R.id.title_tv);
        titleBackIB = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
        titleHomeIB = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
        titleTv.setText("我要提现");

        titleBackIB.setVisibility(View.VISIBLE);
        titleHomeIB.setVisibility(View.VISIBLE);
        titleBackIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WithdrawSuccessActivity.this.finish();
            }
        });
        titleHomeIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WithdrawSuccessActivity.this, IndexActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Cancelled before IndexActivity starts so the pending redirect cannot fire
                // afterwards; this screen itself is not finished here.
                countDownTimer.cancel();
                startActivity(intent);
            }
        });
    }

    private void startCountdown(){
        tvString1.setText(title);
        tvString2.setText(description);
        // 5000 ms in total, with a tick every 1000 ms.
        countDownTimer =  new RedirectCountDownTimer(5000L,
                1000L);
        countDownTimer.start();
    }

    @Override
    public void finish() {
        super.finish();
        countDownTimer.cancel();
    }

    /**
     * Cancels again for the case where the screen is destroyed without finish having been called.
     */
    @Override
    protected void onDestroy() {
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the onPause call so the Umeng analytics agent can time this page's session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    class RedirectCountDownTimer extends CountDownTimerBase {
        public RedirectCountDownTimer(long millisInFuture,
                                      long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Once the activity is finishing, the timer stops itself instead of writing to the
            // label.
            if(isFinishing()){
                countDownTimer.cancel();
            }else {
                // Integer division drops the fraction, so 4300 ms remaining shows 4.
                tvCountdown.setText(millisUntilFinished / 1000 + "秒后自动跳转到提现记录");
            }
        }

        @Override
        public void onFinish() {
            Intent intent = new Intent(WithdrawSuccessActivity.this, MyCapitalActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("index", 5);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
