/*
 * Shows the user's red-envelope records as two swipeable tabs, sent and received, under a title
 * bar with back and home buttons. The title bar and pager are wired after the layout's views are
 * found. The activity also receives runtime permission results and calls share() on the sent-tab
 * fragment when enough of them were granted.
 */
package com.evvolin.activity;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.adapter.TitledPagerAdapter;
import com.evvolin.base.BaseActivity;
import com.evvolin.framgent.MyBagsRecieveFragment;
import com.evvolin.framgent.MyBagsSendFragment;
import com.evvolin.view.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 描述：我的红包
 */
public class MyBagsActivity extends BaseActivity {

    // 标题栏
    private RelativeLayout titleLayout;
    private TextView titleText;
    private ImageButton backButton, homeButton;

    // 标签栏
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    public String bonusAmount = "";
    // tab标题
    private String[] tabTitles = {"发红包", "收到的红包"};
    /**
     * Kept as a field because onRequestPermissionsResult calls share() on it.
     */
    private MyBagsSendFragment sendFragment;

    // fragments列表
    private ArrayList<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // initView() sets the content view and finds the views, so it must run before
        // bindListeners() and setupTabs().
        initView();
        bindListeners();
        setupTabs();
    }

    // 初始化方法
    private void initView() {
        setContentView(R.layout.act_mybags_layout);
        checkNetwork();
        titleLayout = (RelativeLayout) findViewById(R.id.act_mybags_title);
        titleText = (TextView) titleLayout.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
    }

    // 绑定事件方法
    private void bindListeners() {
        // 设置标题
        titleText.setText("我的红包");
        // 显示主页按钮
        homeButton.setVisibility(View.VISIBLE);
        // 设置返回按钮-监听器
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 结束当前activity
                finish();
            }
        });
        // 设置主页按钮
        homeButton.setBackgroundResource(R.mipmap.login);
        // 设置主页按钮-监听器
        homeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Home opens IndexActivity with index 4. FLAG_ACTIVITY_CLEAR_TOP closes activities
                // above an existing IndexActivity in the task rather than stacking a new one on
                // top.
                Intent intent = new Intent(MyBagsActivity.this, IndexActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("index", 4);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

    }

    // 设置tabs方法
    private void setupTabs() {
        sendFragment = new MyBagsSendFragment();
        fragments = new ArrayList<Fragment>();
        // Fragment order must match tabTitles: position 0 is the send tab, position 1 the received
        // tab.
        fragments.add(sendFragment);
        fragments.add(new MyBagsRecieveFragment());
        viewPager.setAdapter(new TitledPagerAdapter(getFragmentManager()
                , fragments, tabTitles));
        // The strip builds its tabs from the pager, so it is attached after the adapter is set.
        tabStrip.setViewPager(viewPager);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PERMISSION_REQUEST_CODE comes from BaseActivity; results for any other request code go
        // to the base handler.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            int denied = 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied++;
                }
            }
            // share() runs when at most three permissions were denied: five requested with two
            // denied shares, while four denied shows the toast.
            if (3 >= denied) {
                sendFragment.share();
            } else {

                Toast.makeText(this, "微博分享需要权限，请同意后分享", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session timing, paired with the call in onPause.
        MobclickAgent.onResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
