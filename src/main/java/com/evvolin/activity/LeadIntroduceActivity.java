/*
 * Shows a two-tab pager: a leader list fragment on the first tab and a lead-apply fragment on the
 * second, with a tab strip bound to the pager. onCreate runs three steps in order. initView
 * inflates the layout and finds the views, and initTitle and initViewPager both use the fields it
 * fills. Resume and pause are reported to the analytics agent.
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
import com.evvolin.framgent.LeaderApplyFragment;
import com.evvolin.framgent.LeaderListFragment;
import com.evvolin.view.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class LeadIntroduceActivity extends BaseActivity {
    private RelativeLayout titleLayout;
    private TextView titleTv;
    private ImageButton titleBackIB,titleHomeIB;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;
    /**
     * Entry i labels fragment i in initViewPager, so both must keep the same length and order.
     */
    private String[] tabTitles=new String[]{"领投人/领投机构","申请领投"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initTitle();
        initViewPager();
    }

    private void initView(){
        setContentView(R.layout.act_myprojects_layout);
        checkNetwork();
        // The title bar's views are looked up inside the act_mydebts_title container, not across
        // the whole layout.
        titleLayout=(RelativeLayout)findViewById(R.id.act_mydebts_title);
        titleTv=(TextView)titleLayout.findViewById(R.id.title_tv);
        titleBackIB=(ImageButton)titleLayout.findViewById(R.id.title_back_iB);
        titleHomeIB=(ImageButton)titleLayout.findViewById(R.id.title_home_iB);
        tabStrip=(PagerSlidingTabStrip)findViewById(R.id.tabs);
        viewPager=(ViewPager) findViewById(R.id.viewpager);
    }
    private void initTitle(){
        titleTv.setText("领投人/领投机构");
        titleHomeIB.setVisibility(View.VISIBLE);
        titleBackIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleHomeIB.setBackgroundResource(R.mipmap.home);
        titleHomeIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens IndexActivity with "index" 0. CLEAR_TOP removes any activities above an
                // existing IndexActivity in the task, and finish closes this screen as well.
                Intent intent=new Intent(LeadIntroduceActivity.this,IndexActivity.class);
                Bundle bundle=new Bundle();
                bundle.putInt("index",0);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
    private void initViewPager(){
        fragments=new ArrayList<Fragment>();
        fragments.add(new LeaderListFragment());
        fragments.add(new LeaderApplyFragment());
        // Fragment 0 is the leader list, titled by tabTitles[0], and fragment 1 is the apply form.
        viewPager.setAdapter(new TitledPagerAdapter(getFragmentManager(),fragments, tabTitles));
        // The strip is bound only after the pager has its adapter.
        tabStrip.setViewPager(viewPager);
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Each onResume here is paired with the onPause below, so the agent can time the session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }
}
