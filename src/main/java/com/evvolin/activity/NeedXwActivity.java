/*
 * Gate screen shown when a bank custody account must be opened first. The user has to tick the
 * agreement checkbox before the open button works. The activity is the click listener for the open
 * button and both text links, and onClick chooses the target by view id. The checkbox listener
 * keeps the button's clickability and background colour in step with the box. Every navigation
 * from onClick also finishes this screen, and the title bar offers only back.
 */
package com.evvolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

public class NeedXwActivity extends BaseActivity implements
        View.OnClickListener{

    private RelativeLayout titleBar;
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton homeButton;

    private Button jumpButton;
    private TextView actView;
    private TextView actionView;
    private CheckBox agreeCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initTitle();
        initListener();
    }

    private void initView() {
        setContentView(R.layout.act_need_auth_layout);
        checkNetwork();
        jumpButton = (Button) findViewById(R.id.act_need_xw_jump);
        actView = (TextView) findViewById(R.id.act_need_xw_act);
        actionView = (TextView) findViewById(R.id.act_need_xw_action);
        agreeCheck = (CheckBox) findViewById(R.id.act_need_xw_check);
    }
    private void initTitle() {
        titleBar = (RelativeLayout) findViewById(R.id.act_success_title);
        titleText = (TextView) titleBar.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);

        titleText.setText("请先开通银行存管账户");
        backButton.setVisibility(View.VISIBLE);
        // Home stays invisible, so the title bar's only exit is back, which just finishes.
        homeButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    private void initListener() {
        jumpButton.setOnClickListener(this);
        actionView.setOnClickListener(this);
        actView.setOnClickListener(this);
        // The background colour marks the state: progress_red means the button can be tapped, and
        // red30 means it is disabled.
        agreeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    jumpButton.setClickable(true);
                    jumpButton.setBackgroundResource(R.color.progress_red);
                } else {
                    jumpButton.setClickable(false);
                    jumpButton.setBackgroundResource(R.color.red30);
                }
            }
        });
        //初始化开通按钮
        agreeCheck.setChecked(false);
        // setOnClickListener above makes the button clickable, so this must run after it. If the
        // box was already unchecked, setChecked(false) does not change state and does not call the
        // listener, so clickability is set here directly; the background stays as the layout
        // defines it until the box is first toggled.
        jumpButton.setClickable(false);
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

    @Override
    public void onClick(View view) {
        // Both text links open AboutEvvolinActivity, and the page is chosen by "index" (7 or 6).
        // Every branch that navigates also finishes this screen.
        Intent intent = new Intent(this, AboutEvvolinActivity.class);
        Bundle bundle = new Bundle();
        switch (view.getId()){
            case R.id.act_need_xw_act:
                bundle.putInt("index", 7);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.act_need_xw_action:
                bundle.putInt("index", 6);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
           case R.id.act_need_xw_jump:
                // The open button goes to XwWebActivity with "input" 0. It can fire from a tap
                // only while the box is checked, because clickability follows the checkbox.
                Intent intent2 = new Intent(this, XwWebActivity.class);
               Bundle bundle2 = new Bundle();
               bundle2.putInt("input", 0);
               intent2.putExtras(bundle2);
               startActivity(intent2);
               finish();
               break;
            default:
                break;
        }

    }
}
