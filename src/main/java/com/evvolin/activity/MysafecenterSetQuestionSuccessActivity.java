/*
 * Confirmation screen for the password-protection questions. It shows three questions and answers
 * received as the extras Q1–Q3 and A1–A3. onCreate reads the extras, initView sets the layout and
 * finds the views, initTitle wires the title bar, and initData copies the strings in, so initData
 * depends on initView having run first. Both title-bar buttons return to IndexActivity with
 * "index" 4 and the clear-top flag instead of simply finishing this screen.
 */
package com.evvolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

public class MysafecenterSetQuestionSuccessActivity extends BaseActivity{
    private RelativeLayout titleBar;
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton homeButton;
    private TextView q1View;
    private TextView q2View;
    private TextView q3View;
    private TextView a1View;
    private TextView a2View;
    private TextView a3View;
    /**
     * Strings from the extras; Bundle.getString gives null for a missing key, and
     * TextView.setText(null) then shows an empty view.
     */
    private String question1;
    private String question2;
    private String question3;
    private String answer1;
    private String answer2;
    private String answer3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() is null when the intent has no extras, so this screen expects to be started
        // with the six question and answer extras.
        Bundle bu = getIntent().getExtras();
        question1 = bu.getString("Q1");
        question2 = bu.getString("Q2");
        question3 = bu.getString("Q3");
        answer1 = bu.getString("A1");
        answer2 = bu.getString("A2");
        answer3 = bu.getString("A3");
        initView();
        initTitle();
        initData();
    }

    private void initView() {
        setContentView(R.layout.act_mysafecenter_set_question_success_layout);
        checkNetwork();

        q1View = (TextView) findViewById(R.id.act_mysafecenter_set_question_q1);
        q2View = (TextView) findViewById(R.id.act_mysafecenter_set_question_q2);
        q3View = (TextView) findViewById(R.id.act_mysafecenter_set_question_q3);
        a1View = (TextView) findViewById(R.id.act_mysafecenter_set_question_a1);
        a2View = (TextView) findViewById(R.id.act_mysafecenter_set_question_a2);
        a3View = (TextView) findViewById(R.id.act_mysafecenter_set_question_a3);
    }

    private void initData() {
        q1View.setText(question1);
        q2View.setText(question2);
        q3View.setText(question3);
        a1View.setText(answer1);
        a2View.setText(answer2);
        a3View.setText(answer3);
    }

    private void initTitle() {
        titleBar = (RelativeLayout) findViewById(R.id.act_mysafecenter_set_question_success_title);
        titleText = (TextView) titleBar.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);

        titleText.setText("设置密码保护问题");
        backButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.VISIBLE);
        // The back button is wired the same as home: it opens IndexActivity with "index" 4 rather
        // than calling finish, so it does not just return to the previous activity.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MysafecenterSetQuestionSuccessActivity.this,
                        IndexActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("index", 4);
                intent.putExtras(bundle);
                // 关键的一句，将新的activity 置为栈顶
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // The home button uses the login icon as its background; its click does the same as back.
        homeButton.setBackgroundResource(R.mipmap.login);
        homeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MysafecenterSetQuestionSuccessActivity.this,
                        IndexActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("index", 4);
                intent.putExtras(bundle);
                // 关键的一句，将新的activity 置为栈顶
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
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
