/*
 * Shows a two-tab screen: a title bar whose back button closes the activity, and a ViewPager
 * holding a NewsFragment and a MediaFragment with a PagerSlidingTabStrip bound to it. onCreate
 * inflates the layout first, then looks up the views, configures the title and builds the pager,
 * in that order, because the later steps use the views that initViews finds. onResume and onPause
 * report the activity to MobclickAgent.
 */
package com.evvolin.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.adapter.TitledPagerAdapter;
import com.evvolin.base.BaseActivity;
import com.evvolin.framgent.MediaFragment;
import com.evvolin.framgent.NewsFragment;
import com.evvolin.view.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class NewsAndMediaActicity extends BaseActivity {

    private String TAG = "NewsAndMediaActicity";

    private TextView titleText;
    private ImageButton backButton;
    private ImageButton homeButton;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * Tab labels are passed to the adapter alongside the fragments. Both hold two entries in the
     * same order, so index 0 is the news tab and index 1 the media tab.
     */
    private String[] tabTitles = {"示例公告", "示例动态"};
    private ArrayList<Fragment> fragments;
    private RelativeLayout titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_news_media_layout);

        initViews();
        setupTitle();
        setupPager();
    }

    private void initViews() {
        // The title widgets are looked up inside titleBar rather than the whole window, so
        // title_tv and both buttons must sit within that title layout.
        titleBar = (RelativeLayout) findViewById(R.id.act_news_medias_title);
        titleText = (TextView) titleBar.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
    }

    private void setupTitle() {
        titleText.setText("公告/动态");
        backButton.setVisibility(View.VISIBLE);
        // INVISIBLE hides the home button but keeps its space in the title bar, unlike GONE.
        homeButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupPager() {

        fragments = new ArrayList<Fragment>();
        fragments.add(new NewsFragment());
        fragments.add(new MediaFragment());
        viewPager.setAdapter(new TitledPagerAdapter(getFragmentManager(), fragments, tabTitles));

        // The strip is bound after the adapter is attached, so it is handed a pager that already
        // holds both pages.
        tabStrip.setViewPager(viewPager);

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
