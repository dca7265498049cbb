/*
 * Hosts seven project-list fragments in a ViewPager with a sliding tab strip, under a title bar
 * whose back button closes the screen and whose home button returns to IndexActivity. onCreate
 * must run initView before initTitle and initPager, since both use the views it finds. initPager
 * hands the fragments list and tabTitles to the pager together, in the same order. Umeng analytics
 * is told of each resume and pause.
 */
package com.evvolin.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.adapter.TitledPagerAdapter;
import com.evvolin.base.BaseActivity;
import com.evvolin.framgent.MyProjectsAllFragment;
import com.evvolin.framgent.MyProjectsCandebtFragment;
import com.evvolin.framgent.MyProjectsDebtFragment;
import com.evvolin.framgent.MyProjectsDebtingFragment;
import com.evvolin.framgent.MyProjectsOverdueFragment;
import com.evvolin.framgent.MyProjectsProjectDoneFragment;
import com.evvolin.framgent.MyProjectsWarningFragment;
import com.evvolin.view.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 七个fragment：全部 可出让 出让中 已出让 逾期处理 风险预警 项目完成。
 */
public class MyProjectsActivity extends BaseActivity {

    private RelativeLayout titleBar;
    private TextView titleView;
    private ImageButton backButton;
    private ImageButton homeButton;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;

    private ArrayList<Fragment> fragments;

    /**
     * Seven titles, one per fragment added in initPager and in the same order; changing either
     * list means changing the other.
     */
    private String[] tabTitles = new String[]{"    全部    ", "    可出让    ", "    出让中    ", "    已出让    ", "逾期处理", "风险预警", "项目完成"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
        initTitle();
        initPager();
    }

    private void initView() {
        setContentView(R.layout.act_myprojects_layout);

        checkNetwork();

        titleBar = (RelativeLayout) this.findViewById(R.id.act_mydebts_title);
        titleView = (TextView) titleBar.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
    }


    private void initTitle() {
        titleView.setText("我的项目");
        homeButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        homeButton.setBackgroundResource(R.mipmap.login);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyProjectsActivity.this, IndexActivity.class);
                Bundle data = new Bundle();
                // Passes index 4 to IndexActivity. With FLAG_ACTIVITY_CLEAR_TOP, activities above
                // an existing IndexActivity in the task are finished, and this screen finishes
                // itself as well.
                data.putInt("index", 4);
                i.putExtras(data);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MyProjectsActivity.this.startActivity(i);
                MyProjectsActivity.this.finish();
            }
        });
    }

    private void initPager() {
        // A new set of fragments is built on every onCreate and handed to TitledPagerAdapter with
        // the platform FragmentManager.
        fragments = new ArrayList<Fragment>();
        fragments.add(new MyProjectsAllFragment());
        fragments.add(new MyProjectsCandebtFragment());
        fragments.add(new MyProjectsDebtingFragment());
        fragments.add(new MyProjectsDebtFragment());
        fragments.add(new MyProjectsOverdueFragment());
        fragments.add(new MyProjectsWarningFragment());
        fragments.add(new MyProjectsProjectDoneFragment());

        viewPager.setAdapter(new TitledPagerAdapter(getFragmentManager(), fragments, tabTitles));
        // Called after setAdapter, so the pager already has its pages when the strip is linked to
        // it.
        tabStrip.setViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking: each onResume call here is paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
