/*
 * Shows one of five account pages inside a single activity, chosen by the integer "index" extra it
 * is started with. onCreate reads the extras, initViews inflates the layout and finds the title
 * bar views, and initData wires the back button, gets the fragment manager and passes the index to
 * showFragment. showFragment swaps the matching fragment into the frame layout and sets the title
 * text, or hides the title bar for the last page. The "wx_" extras are read only for the page at
 * index 3 and are kept in public fields.
 */
package com.evvolin.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;
import com.evvolin.framgent.MyCapitalFragment;
import com.evvolin.framgent.MyInvestFragment;
import com.evvolin.framgent.MyMeansFragment;
import com.evvolin.framgent.MyNewsCenterFragment;
import com.evvolin.framgent.MySafeCenterFragment;
import com.umeng.analytics.MobclickAgent;

public class AccountListActivity extends BaseActivity {

    private ImageButton backButton;
    private ImageButton homeButton;
    private TextView titleTv;

    private FrameLayout fragmentContainer;

    /**
     * showFragment creates each page fragment the first time its index is shown, then reuses the
     * same instance on later calls.
     */
    private MyInvestFragment investFragment;
    private MyCapitalFragment capitalFragment;
    private MyMeansFragment meansFragment;
    private MySafeCenterFragment safeCenterFragment;
    private MyNewsCenterFragment newsCenterFragment;

    /**
     * Set in initData. showFragment dereferences it, so showFragment must not be called before
     * initData has run.
     */
    FragmentManager fragmentManager;

    /**
     * Returns the page index that initData passes to showFragment.
     */
    public int getIndex() {
        return index;
    }

    private int index;


    public void setIndex(int index) {
        this.index = index;
    }


    /**
     * Public. Set from the "kll" extra in onCreate, or 0 when that extra is absent.
     */
    public int kllFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity needs extras: with none, getExtras returns null and the next line throws. A
        // missing "index" key reads as 0, which opens the first page.
        Bundle bundle = getIntent().getExtras();
        setIndex(bundle.getInt("index"));

        kllFlag = bundle.getInt("kll");

        // The "wx_" extras are read only for index 3. For other pages wxFlag stays 0 and wxName
        // stays null.
        if (bundle.getInt("index") == 3) {
            wxFlag = bundle.getInt("wx_flag");
            wxName = bundle.getString("wx_name");
        }

        // The order matters: initData uses the buttons found by initViews, and showFragment writes
        // to titleTv.
        initViews();
        initData();
    }

    private RelativeLayout titleBar;
    private View divider;

    /**
     * findViewById and other initialization
     */
    private void initViews() {
        setContentView(R.layout.act_list_account_layout);

        checkNetwork();

        titleBar = (RelativeLayout) findViewById(R.id.act_list_account_title);
        // The title views are looked up inside the title bar, not the whole window.
        titleTv = (TextView) titleBar.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);
        divider = findViewById(R.id.act_list_account_view);

    }

    public int wxFlag = 0;
    public String wxName;

    /**
     * about data, action, set listener, init fragment
     */
    private void initData() {
        homeButton.setVisibility(View.INVISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        fragmentManager = this.getFragmentManager();

        showFragment(getIndex());
    }

    /**
     * fragment manage
     */
    public void showFragment(int index) {
        // Each call opens a new transaction. The switch adds at most one replace, and the single
        // commit at the end applies it.
        FragmentTransaction ft = fragmentManager.beginTransaction();

        switch (index) {
            case 0:
                titleTv.setText("我的出借");

                if (investFragment == null) {
                    investFragment = new MyInvestFragment();
                }
                // replace removes whatever fragment the container held, so only the chosen page is
                // shown.
                ft.replace(R.id.act_list_account_framelayout, investFragment);
                break;
            case 1:
                titleTv.setText("我的资金");

                if (capitalFragment == null) {
                    capitalFragment = new MyCapitalFragment();
                }
                ft.replace(R.id.act_list_account_framelayout, capitalFragment);
                break;
            case 2:
                titleTv.setText("我的资料");

                if (meansFragment == null) {
                    meansFragment = new MyMeansFragment();
                }
                ft.replace(R.id.act_list_account_framelayout, meansFragment);
                break;
            case 3:
                titleTv.setText("安全中心");

                if (safeCenterFragment == null) {
                    safeCenterFragment = new MySafeCenterFragment();
                }
                ft.replace(R.id.act_list_account_framelayout, safeCenterFragment);
                break;
            case 4:
                // This page hides the title bar and divider instead of setting a title. No other
                // case makes them visible again, so they stay hidden for later calls in the same
                // activity.
                titleBar.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);

                if (newsCenterFragment == null) {
                    newsCenterFragment = new MyNewsCenterFragment();
                }
                ft.replace(R.id.act_list_account_framelayout, newsCenterFragment);
                break;
            // An unknown index commits an empty transaction and leaves the container and title as
            // they were.
            default:
                break;
        }

        ft.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking. onResume and onPause are called as a pair.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
