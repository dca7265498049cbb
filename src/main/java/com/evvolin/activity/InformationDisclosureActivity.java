/*
 * Shows nine swipeable information-disclosure pages: a ViewPager filled by TitledPagerAdapter with
 * nine fragments, plus a PagerSlidingTabStrip bound to that pager for the titles. onCreate must
 * run initViews first, since initTitleBar and initPager use the views it finds. The title bar's
 * back button closes the screen, and its home button returns to IndexActivity on the home tab.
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
import com.evvolin.framgent.InformationDisclosureFragment1;
import com.evvolin.framgent.InformationDisclosureFragment2;
import com.evvolin.framgent.InformationDisclosureFragment3;
import com.evvolin.framgent.InformationDisclosureFragment4;
import com.evvolin.framgent.InformationDisclosureFragment5;
import com.evvolin.framgent.InformationDisclosureFragment6;
import com.evvolin.framgent.InformationDisclosureFragment9;
import com.evvolin.framgent.MediaFragment;
import com.evvolin.framgent.NewsFragment;
import com.evvolin.view.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class InformationDisclosureActivity extends BaseActivity {
    private RelativeLayout titleBar;
    private ImageButton backButton;
    private TextView titleText;
    private ImageButton homeButton;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private ArrayList<Fragment> pageFragments;
    /**
     * Title at position i labels the fragment at position i in initPager, so the two lists must
     * keep the same order and length; each has nine entries.
     */
    private String[] pageTitles = {"信披声明","备案信息","组织信息","审核信息","经营信息","重大事项","示例公告","示例动态","合作伙伴"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initTitleBar();
        initPager();
    }

    private void initViews() {
        // Reuses act_myprojects_layout, with the title bar found by the id act_mydebts_title
        // inside it.
        setContentView(R.layout.act_myprojects_layout);
        checkNetwork();
        titleBar = (RelativeLayout) findViewById(R.id.act_mydebts_title);
        titleText = (TextView) titleBar.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
    }

    private void initTitleBar() {
        titleText.setText("信息披露");
        homeButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        homeButton.setBackgroundResource(R.mipmap.home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InformationDisclosureActivity.this, IndexActivity.class);
                Bundle data = new Bundle();
                data.putInt("index", 0);
                intent.putExtras(data);
                // CLEAR_TOP removes activities above an existing IndexActivity in the task;
                // IndexActivity.parseIntent reads the index extra 0 and selects the home tab, and
                // finish then drops this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    private void initPager() {
        pageFragments = new ArrayList<Fragment>();
        pageFragments.add(new InformationDisclosureFragment1());
        pageFragments.add(new InformationDisclosureFragment2());
        pageFragments.add(new InformationDisclosureFragment3());
        pageFragments.add(new InformationDisclosureFragment4());
        pageFragments.add(new InformationDisclosureFragment5());
        pageFragments.add(new InformationDisclosureFragment6());
        pageFragments.add(new NewsFragment());
        pageFragments.add(new MediaFragment());
        pageFragments.add(new InformationDisclosureFragment9());

        // The framework FragmentManager matches the android.app.Fragment list.
        viewPager.setAdapter(new TitledPagerAdapter(getFragmentManager(), pageFragments, pageTitles));

        // Bound after setAdapter, so the pager already holds its pages and titles when the strip
        // is attached.
        tabStrip.setViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session timing while this screen is in the foreground, paired with onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
