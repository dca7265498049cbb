/*
 * Hosts the main screen: a bottom menu of five items that swaps five fragments in one content
 * container, a ViewFlipper that moves past its first child, and a version check. Menu taps, the
 * back key, fragment callbacks and incoming intents all lead to switchTab. switchTab resets every
 * menu item, hides every added fragment, then highlights and adds or shows the chosen one, keeping
 * currentTab in step. The version check runs on a worker thread and posts its result to
 * responseHandler, which may open an update dialog. onAttachFragment keeps the fragment fields
 * pointing at attached instances so switchTab reuses them.
 */
package com.evvolin.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evvolin.R;
import com.evvolin.api.InfoApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.framgent.AccountFragment;
import com.evvolin.framgent.DebtsTransferFragment;
import com.evvolin.framgent.IndexFragment;
import com.evvolin.framgent.InvestFragment;
import com.evvolin.framgent.OfcFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.view.TwoButtonDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements listener interfaces nested in the five tab fragment classes, so each fragment can ask
 * this activity to change tab or open another screen.
 */
public class IndexActivity extends BaseActivity implements View.OnClickListener, AccountFragment.DrawerHost,
        DebtsTransferFragment.BackListener, IndexFragment.NavigationListener, InvestFragment.BackClickListener, OfcFragment.OnBackListener {

    /**
     * Returns the index last stored by switchTab, parseIntent or setCurrentTab; through
     * switchTab's cases it is 0 to 4.
     */
    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Only stores the value; the visible fragment and menu highlight stay as they are until
     * switchTab runs, though onNewIntent later switches to whatever is stored here.
     */
    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }
    /**
     * Child 0 stays shown until initView moves to child 1, either after a 3000 ms delay or at
     * once.
     */
    private ViewFlipper allFlipper;
    private String logTag = "IndexActivity";
    private RelativeLayout indexMenuLayout;
    private RelativeLayout investMenuLayout;
    private RelativeLayout transferMenuLayout;
    private RelativeLayout ofcMenuLayout;
    private RelativeLayout accountMenuLayout;

    private ImageView indexMenuImage;
    private ImageView investMenuImage;
    private ImageView transferMenuImage;
    private ImageView ofcMenuImage;
    private ImageView accountMenuImage;

    private TextView indexMenuText;
    private TextView transferMenuText;
    private TextView investMenuText;
    private TextView ofcMenuText;
    private TextView accountMenuText;

    private TextView messageCountView;

    private FrameLayout contentLayout;

    /**
     * Null until the tab is first selected or the fragment is attached; switchTab adds a fragment
     * only while its field is null, so these fields also mark which fragments are already in the
     * container.
     */
    public IndexFragment indexFragment;
    public InvestFragment investFragment;
    FragmentManager fragmentManager;
    /**
     * Replaced by a fresh transaction on every switchTab call and committed at its end.
     */
    FragmentTransaction transaction;
    private DebtsTransferFragment debtsTransferFragment;
    private OfcFragment ofcFragment;
    private AccountFragment accountFragment;
    // 当前显示的Tab参数
    private int currentTab = 0;
    // 版本名字
    private String versionName = "";

    /**
     * Download address from the last OK version reply, opened by the update dialog's positive
     * button; empty before that.
     */
    private String updateUrl = "";

    /**
     * Server version number from the check, or a copy of currentVersion when the server answered
     * with a non-OK code.
     */
    private int latestVersion = 0;

    /**
     * Installed version as parsed by getVersionCode; 0 when parsing fails.
     */
    private int currentVersion = 0;

    /**
     * Static, so it outlives a single activity instance in the process; it holds when the home
     * fragment was created or last reloaded, and switchTab's 30 s reload rule measures from it.
     */
    private static Date lastRefreshTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 统计Activity页面的方式
        MobclickAgent.openActivityDurationTrack(false);
        // Runs before initData so a tab chosen by the launching intent (a view URI's id or an
        // index extra) is the one first shown.
        parseIntent(getIntent());
        Log.e(logTag, "onCreate");
        initView();
        initData(currentTab);
        // The version check runs only when the activity starts on the home tab, e.g. not when
        // launched straight into tab 4.
        if (currentTab == 0) {
            checkUpdate();
        }
    }

    /**
     *
     * 初始化数据
     *
     * @param tabToLoad
     */
    private void initData(int tabToLoad) {
        // Stored in static AppUtils fields before switchTab creates the first fragment.
        AppUtils.versionName = AppUtils.getVersionName(getApplicationContext());
        AppUtils.token = AppUtils.getToken(this);
        switchTab(tabToLoad);
    }

    /**
     * 获取版本
     */
    private void checkUpdate() {
        // The network call runs off the main thread; its result reaches responseHandler as a
        // Message, so handleVersionResult runs on the handler's thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject appVersionJo = new JSONObject(
                            InfoApi.fetchAppVersion());
                    Log.e(logTag, appVersionJo.toString() + "=======");
                    // Extract result and message fields
                    Message msg = new Message();
                    // getInt throws JSONException if result_code is missing; the catch below ends
                    // the check with no message sent.
                    if (appVersionJo.getInt("result_code") == AppUtils.STATUS_OK) {
                        // Only the OK branch carries result_object, which handleVersionResult
                        // reads; other codes carry just the code and message.
                        msg.obj = new ApiResponse(appVersionJo.optInt("result_code"),
                                appVersionJo.getString("result_message"),
                                appVersionJo.optJSONObject("result_object"));
                    } else {
                        msg.obj = new ApiResponse(appVersionJo.optInt("result_code"),
                                appVersionJo.getString("result_message"));
                    }

                    responseHandler.sendMessage(msg);

                } catch (IOException e) {
                    // On a failed fetch or bad JSON nothing is posted, so no update dialog
                    // appears.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 处理返回结果
     *
     * @param response
     * @throws JSONException
     */
    private void handleVersionResult(ApiResponse response)
            throws JSONException {
        // Also refreshes versionName as a side effect.
        currentVersion = getVersionCode();
        if (response.getCode() == AppUtils.STATUS_OK) {
            // getInt and getString throw JSONException if v or url is absent; responseHandler
            // catches it and no dialog is shown.
            latestVersion = response.getData().getInt("v");
            updateUrl = response.getData().getString("url");
        } else {
            // Equal numbers make the test below false, so a non-OK reply never opens the dialog.
            latestVersion = currentVersion;
        }
        // The dialog appears only when the server number is higher than a parsed installed one.
        if (currentVersion > 0 && latestVersion > currentVersion) {
            // E.g. installed 123 with server v 124 opens the dialog with the server's
            // result_message; v 123 or 120 does not.
            showUpdateDialog(response.getMessage());
        }
    }

    /**
     * 获取版本号
     *
     * @return int
     */
    private int getVersionCode() {
        int code = 0;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            versionName = pi.versionName;
            // Drops the dots and reads the rest as one number, e.g. "1.2.3" gives 123; any other
            // non-digit character makes parseInt throw, leaving 0, which turns off the update
            // prompt.
            code = Integer.parseInt(pi.versionName.replace(".", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    public void initView() {
        setContentView(R.layout.act_index_layout);
        allFlipper = (ViewFlipper) findViewById(R.id.allFlipper);
        // splashState is static: on the first pass the flip is scheduled after 3000 ms and the
        // state moves to FLAG_ONE, so later instances flip at once; any other state leaves child 0
        // showing.
        if (AppUtils.splashState == AppUtils.SPLASH_NOT_SHOWN) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    flipperHandler.sendEmptyMessage(1);
                }
            }, 3000);
            AppUtils.splashState = AppUtils.FLAG_ONE;
        } else if (AppUtils.splashState == AppUtils.FLAG_ONE) {
            allFlipper.setDisplayedChild(1);
        }
        /**
         * 测试网络
         */
        checkNetwork();

        // Must be set before initData makes the first switchTab call.
        fragmentManager = getFragmentManager();

        indexMenuImage = (ImageView) findViewById(R.id.menu_index_image);
        investMenuImage = (ImageView) findViewById(R.id.menu_invest_image);
        transferMenuImage = (ImageView) findViewById(R.id.menu_transfer_image);
        ofcMenuImage = (ImageView) findViewById(R.id.menu_ofc_image);
        accountMenuImage = (ImageView) findViewById(R.id.menu_account_image);

        indexMenuText = (TextView) findViewById(R.id.menu_index_text);
        investMenuText = (TextView) findViewById(R.id.menu_invest_text);
        transferMenuText = (TextView) findViewById(R.id.menu_transfer_text);
        ofcMenuText = (TextView) findViewById(R.id.menu_ofc_text);
        accountMenuText = (TextView) findViewById(R.id.menu_account_text);

        indexMenuLayout = (RelativeLayout) findViewById(R.id.menu_index_rlayout);
        investMenuLayout = (RelativeLayout) findViewById(R.id.menu_invest_rlayout);
        transferMenuLayout = (RelativeLayout) findViewById(R.id.menu_transfer_rlayout);
        ofcMenuLayout = (RelativeLayout) findViewById(R.id.menu_ofc_rlayout);
        accountMenuLayout = (RelativeLayout) findViewById(R.id.menu_account_rlayout);

        // 消息数量
        messageCountView = (TextView) findViewById(R.id.act_index_message_count);

        // All five items share onClick, which maps each layout id to a tab index.
        indexMenuLayout.setOnClickListener(this);
        investMenuLayout.setOnClickListener(this);
        transferMenuLayout.setOnClickListener(this);
        ofcMenuLayout.setOnClickListener(this);
        accountMenuLayout.setOnClickListener(this);
    }

    /**
     * Only what == 1 flips the view; other messages are ignored.
     */
    private Handler flipperHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                allFlipper.setDisplayedChild(1);
            }
        }

    };

    /**
     * 处理返回按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on any tab but home returns to home and consumes the key; back on home, or any
        // other key, goes to the default handling.
        switch (keyCode) {
            default:
                if (currentTab != 0 && keyCode == KeyEvent.KEYCODE_BACK) {
                    switchTab(0);
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {

        // Ids not listed here do nothing.
        switch (v.getId()) {
            case R.id.menu_account_rlayout:
                switchTab(4);
                break;
            case R.id.menu_index_rlayout:
                switchTab(0);
                break;
            case R.id.menu_invest_rlayout:
                switchTab(1);
                break;
            case R.id.menu_ofc_rlayout:
                switchTab(3);
                break;
            case R.id.menu_transfer_rlayout:
                switchTab(2);
                break;
        }
    }

    @Override
    public void openInvest() {
        switchTab(1);
    }

    @Override
    public void openTransferOfClaims() {
        // 转让
        switchTab(2);
    }

    @Override
    public void openLoan() {
        // The login state is the static AppUtils.loggedIn flag, read at tap time; logged-out users
        // get LoginActivity instead.
        if (AppUtils.loggedIn) {
            startActivity(new Intent(this, LoanActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    public void openRecharge() {
        // Same login gate as openLoan; when logged in, MyCapitalActivity receives an index extra
        // of 1.
        if (AppUtils.loggedIn) {
            Intent intent = new Intent(this, MyCapitalActivity.class);
            Bundle b = new Bundle();
            b.putInt("index", 1);
            intent.putExtras(b);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    public void openNotice() {
        startActivity(new Intent(this, NewsAndMediaActicity.class));
    }

    @Override
    public void openNextToOfc() {
        switchTab(3);
    }

    @Override
    public void openInformationDisclosure() {
        startActivity(new Intent(this, InformationDisclosureActivity.class));
    }

    @Override
    public void openAccount() {
        switchTab(4);
    }

    @Override
    public void openAboutEvvolin() {
        startActivity(new Intent(this, AboutUsActivity.class));
    }

    @Override
    public void openLogin() {
        // Logged-in users go to the account tab (4) rather than a login screen.
        if (AppUtils.loggedIn) {
            switchTab(4);
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    /**
     * Order matters: resetMenuState clears every highlight and hideFragments hides every added
     * fragment, so each case only has to highlight and show one. An index outside 0 to 4 leaves
     * everything hidden, no item highlighted and currentTab unchanged.
     */
    public void switchTab(int tabToLoad) {
        transaction = fragmentManager.beginTransaction();
        resetMenuState();// 重置
        hideFragments(transaction);
        switch (tabToLoad) {
            case 0:// 首页
                currentTab = 0;
                indexMenuImage
                        .setImageResource(R.mipmap.menu_index_down);
                indexMenuText.setTextColor(getResources().getColor(
                        R.color.blue_common));
                // The first selection creates and adds the fragment and starts the refresh clock.
                if (indexFragment == null) {
                    lastRefreshTime = new Date(System.currentTimeMillis());
                    indexFragment = new IndexFragment();
                    transaction.add(R.id.content, indexFragment);
                } else {
                    transaction.show(indexFragment);
                    Date currentTime = new Date(System.currentTimeMillis());
                    /**
                     * 时间差大于半分钟，则刷新
                     */
                    if(currentTime.getTime() - lastRefreshTime.getTime() > 30*1000) {
                        indexFragment.loadIndexData();
                        lastRefreshTime = new Date(System.currentTimeMillis());
                    }
                    indexFragment.refreshLoginIcon();
                    indexFragment.scrollToTop();
                    Log.e("首页", "Activity");
                }
                break;
            case 1:// 投资
                currentTab = 1;
                investMenuImage.setImageResource(R.mipmap.menu_invest_down);
                investMenuText.setTextColor(getResources()
                        .getColor(R.color.blue_common));
                // Same add-once-then-show pattern as the home tab, without the refresh; tabs 2 to
                // 4 follow it too.
                if (investFragment == null) {
                    investFragment = new InvestFragment();
                    transaction.add(R.id.content, investFragment);
                } else {
                    transaction.show(investFragment);
                }
                break;
            case 2:// 转让
                currentTab = 2;
                transferMenuImage
                        .setImageResource(R.mipmap.menu_transfer_down);
                transferMenuText.setTextColor(getResources().getColor(
                        R.color.blue_common));
                if (debtsTransferFragment == null) {
                    debtsTransferFragment = new DebtsTransferFragment();
                    transaction.add(R.id.content, debtsTransferFragment);
                } else {
                    transaction.show(debtsTransferFragment);
                }
                break;
            case 3:
                currentTab = 3;
                ofcMenuImage.setImageResource(R.mipmap.menu_ofc_down);
                ofcMenuText.setTextColor(getResources().getColor(
                        R.color.blue_common));
                if (ofcFragment == null) {
                    ofcFragment = new OfcFragment();
                    transaction.add(R.id.content, ofcFragment);
                } else {
                    transaction.show(ofcFragment);
                }
                break;
            case 4:// 账户
                currentTab = 4;
                accountMenuImage
                        .setImageResource(R.mipmap.menu_account_down);
                accountMenuText.setTextColor(getResources().getColor(
                        R.color.blue_common));
                if (accountFragment == null) {
                    accountFragment = new AccountFragment();
                    transaction.add(R.id.content, accountFragment);
                } else {
                    transaction.show(accountFragment);
                }
                break;
            default:
                break;
        }
        // commitAllowingStateLoss does not throw if this runs after the activity state has been
        // saved, as a plain commit would; a change committed then can be lost if the activity is
        // recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * 隐藏所有的Fragment
     *
     * @param transaction
     */
    private void hideFragments(FragmentTransaction transaction) {
        // Null checks skip fragments that were never added.
        if (indexFragment != null) {
            transaction.hide(indexFragment);
        }
        if (investFragment != null) {
            transaction.hide(investFragment);
        }
        if (debtsTransferFragment != null) {
            transaction.hide(debtsTransferFragment);
        }
        if (ofcFragment != null) {
            transaction.hide(ofcFragment);
        }
        if (accountFragment != null) {
            transaction.hide(accountFragment);
        }
    }

    /**
     * Puts every item in its unselected look, the _up icon and black60 text; switchTab then gives
     * the chosen item its _down icon and blue_common text.
     */
    public void resetMenuState() {
        indexMenuImage.setImageResource(R.mipmap.menu_index_up);
        indexMenuText.setTextColor(getResources()
                .getColor(R.color.black60));
        investMenuImage.setImageResource(R.mipmap.menu_invest_up);
        investMenuText.setTextColor(getResources().getColor(
                R.color.black60));
        transferMenuImage
                .setImageResource(R.mipmap.menu_transfer_up);
        transferMenuText.setTextColor(getResources().getColor(
                R.color.black60));
        ofcMenuImage.setImageResource(R.mipmap.menu_ofc_up);
        ofcMenuText.setTextColor(getResources().getColor(R.color.black60));
        accountMenuImage.setImageResource(R.mipmap.menu_account_up);
        accountMenuText.setTextColor(getResources().getColor(
                R.color.black60));
    }

    @Override
    public void openDrawer() {
        // Returns to the home tab (0).
        switchTab(0);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Runs both for fragments added by switchTab and for ones the system restores after
        // recreation. Storing them stops switchTab from adding a second copy, and setting
        // lastRefreshTime when null gives the home-tab refresh check a time to subtract from.
        if (fragment instanceof IndexFragment) {
            indexFragment = (IndexFragment) fragment;
            if (lastRefreshTime == null) {
                lastRefreshTime = new Date(System.currentTimeMillis());
            }
        } else if (fragment instanceof InvestFragment) {
            investFragment = (InvestFragment) fragment;
        } else if (fragment instanceof DebtsTransferFragment) {
            debtsTransferFragment = (DebtsTransferFragment) fragment;
        } else if (fragment instanceof OfcFragment) {
            ofcFragment = (OfcFragment) fragment;
        } else if (fragment instanceof AccountFragment) {
            accountFragment = (AccountFragment) fragment;
        }
    }

    /**
     * Created with the activity on the main thread, so handleVersionResult and the dialog run
     * there; a JSONException from a missing v or url just ends the update check.
     */
    private Handler responseHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            try {
                handleVersionResult((ApiResponse) msg.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        ;

    };

    public void setMessageCountVisibility(int messageCount) {
        // Only zero hides the badge, and INVISIBLE keeps its space in the layout; any other value,
        // negative included, shows it. The count itself is not written into the view here.
        if (messageCount == 0) {
            messageCountView.setVisibility(View.INVISIBLE);
        } else {
            messageCountView.setVisibility(View.VISIBLE);
        }
    }

    public void showUpdateDialog(String message) {
        // Called from handleVersionResult after updateUrl is set; the positive button passes
        // updateUrl to an ACTION_VIEW intent.
        TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(this);
        builder.setTitle("发现新版本");
        builder.setMessage(message);
        builder.setPositiveButton("更新",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Uri intentdata = Uri.parse(updateUrl);
                        Intent i = new Intent(android.content.Intent.ACTION_VIEW, intentdata);
                        startActivity(i);
                    }
                });

        builder.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics session timing, paired with onResume; per-activity page tracking is turned off
        // in onCreate.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when an existing instance receives a new intent. A tab in the intent overrides
        // currentTab; otherwise the current tab is shown again, which on home reruns the 30 s
        // refresh rule.
        super.onNewIntent(intent);
        Log.e(logTag, "new Intent");
        parseIntent(intent);
        switchTab(currentTab);
    }

    private void parseIntent(Intent intent) {
        // A view intent picks the tab from its URI's id query value, e.g. ?id=3 selects tab 3.
        // ?id=7 fails the range check and a missing or non-numeric id throws; either way the
        // current tab is kept.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                try {
                    String id = uri.getQueryParameter("id");
                    int tab = Integer.parseInt(id);
                    if (tab >= 0 && tab <= 4) {
                        currentTab = tab;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Bundle data = intent.getExtras();
            if (data != null) {
                // No range check here, and getInt gives 0 when index is absent, so any extras
                // bundle without it selects home.
                currentTab = data.getInt("index");
            }
        }
    }
}
