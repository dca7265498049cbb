/*
 * Shows one transferred debt next to the project it came from, and lets the user start the
 * transfer flow for it. onCreate reads the int extra "id" into debtId and binds the views, and
 * setListeners ends by calling loadDebtDetail. That method's worker thread fetches JSON through
 * DebtApi and posts an ApiResponse to messageHandler, where showDebtInfo fills the two summary
 * cards, the repayment table, the risk row, the tips web view and the bottom button on the main
 * thread. showDebtInfo also stores debtStatus, projectId and riskStatus, which onClick reads, so
 * every click acts on the last successful load. With status 1 the bottom button runs
 * requestDebtTransfer, whose reply reaches handleTransferResult through WeakActivityHandler and
 * opens InputAmountDebtActivity.
 */
package com.evvolin.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.api.DebtApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.ListViewForScrollView;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.view.PullDownScrollView;
import com.evvolin.view.RefreshTopView;
import com.evvolin.view.ReScrollView;
import com.evvolin.view.SpringProgressView;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for the views wired in setListeners and as the pull-down
 * refresh listener, so onClick and onRefresh are the entry points for those gestures.
 */
public class DebtsInformationActivity extends BaseActivity implements View.OnClickListener, PullDownScrollView.OnRefreshListener {

    /**
     * Serves both as the Log tag for the raw JSON replies and as the page name given to
     * MobclickAgent in onResume and onPause, so renaming it also renames the analytics page.
     */
    private String logTag = "DebtsInfoAct";
    /**
     * Scroll events from this view drive the hiding and showing of the bottom button;
     * refreshScrollView handles the pull-down refresh gesture.
     */
    private ReScrollView scrollView;
    private PullDownScrollView refreshScrollView;
    /**
     * Holds the debt_status from the last successful load, and is 0 before any load. onClick
     * starts the transfer check only when it is 1 and returns at once when it is 3.
     */
    private int debtStatus;
    /**
     * Holds the risk_status from the last successful load. onClick maps 0, 1 and 2 on the risk row
     * to three different screens, and before any load the default 0 sends a tap to LoginActivity.
     */
    private int riskStatus;
    private String riskText;
    private ListViewForScrollView repayListView;
    private RepayListAdapter repayAdapter;
    /**
     * Scratch reference reused by showDebtInfo's loop; each pass assigns a new RepayRecord before
     * adding it to repayItems, so the list never holds the same object twice.
     */
    private RepayRecord repayItem;
    /**
     * Rebuilt on each successful load and handed to a new RepayListAdapter, so a refresh replaces
     * the old rows rather than appending to them.
     */
    private ArrayList<RepayRecord> repayItems;
    private LinearLayout item1Layout;
    private LinearLayout noGuaranteeItem1Layout;
    private LinearLayout item2Layout;
    private LinearLayout noGuaranteeItem2Layout;
    private LinearLayout repaymentPlanLayout;//还款计划布局
    private LinearLayout yieldToMaturityLayout;//到期收益布局
    private LinearLayout investLimitLayout;
    private LinearLayout hideLayout;
    private RelativeLayout riskLayout;
    private TextView noRepaymentPlanTv;//无还款计划时的提示语

    private TextView wantGetTv;
    private TextView wantGetCountTv;
    private TextView tvValue11;
    private TextView tvValue12;//剩余金额
    private TextView tvValue13;//起投金额
    private TextView tvValue14;
    private TextView tvValue22;//到期收益
    private TextView tvValue31;
    private TextView tvValue32;
    private TextView tvValue41;
    private TextView tvValue42;//还款方式
    private TextView tvValue51;
    private TextView tvValue52;//点击弹出拨号对话框
    private TextView tvValue53;
    private TextView tvValue54;
    private TextView tvValue61;
    private TextView tvValue62;//项目还款日
    private TextView investLimitTv;
    private TextView riskLevelTv;//风险
    private TextView riskBtnTv;//风险评估跳转
    private WebView tipsWebView;
    private TextView actionBtn;//底部状态按钮
    /**
     * The project_id of the original project, set by showDebtInfo and sent as "id" when either
     * project card is tapped; it stays 0 until the first successful load.
     */
    private int projectId;
    /**
     * Both holders are replaced by bindItemViews on every successful load, pointing at whichever
     * pair of card layouts that load made visible.
     */
    private InvestViewHolder investViewHolder;
    private ProjectViewHolder projectViewHolder;
    private RelativeLayout titleLayout;
    private TextView titleTv;//标题
    private ImageButton backBtn;//返回键
    private ImageButton homeBtn;//首界面
    private RelativeLayout blueColumn1;
    private RelativeLayout blueColumn3;
    private TextView blueTitle1;
    private TextView blueTitle3;
    private Context context;
    /**
     * Read once from the intent in onCreate and reused for every detail load, for the transfer
     * check and for the extra passed to InputAmountDebtActivity.
     */
    public int debtId;
    /**
     * True while the bottom button is shown. The scroll listener flips it so each hide or show
     * animation runs once per change of direction rather than on every scroll event.
     */
    private Boolean showActionButton = true;
    /**
     * Each instance has its own handler, so a transfer-check reply goes to the screen that asked.
     * It holds that activity only weakly, so a reply that arrives late does not keep a finished
     * screen alive.
     */
    private WeakActivityHandler handler;

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh(PullDownScrollView view) {
        // Reloads with the same debtId. messageHandler closes the header later through
        // finishRefresh, both on success and on the network-failure code.
        loadDebtDetail(debtId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any load starts, since requestDebtTransfer posts to it from a worker
        // thread.
        handler = new WeakActivityHandler(this);
        setContentView(R.layout.act_transfer_information_layout);
        checkNetwork();
        // getExtras() returns null when the intent carries no extras, and getInt gives 0 if "id"
        // is absent, so callers must put the id in as an int extra.
        debtId = getIntent().getExtras().getInt("id");
        // initViews must run before setListeners, which attaches listeners to the looked-up views
        // and starts the first load.
        initViews();
        setListeners();
    }

    // 设置监听
    private void setListeners() {
        actionBtn.setOnClickListener(this);
        investLimitLayout.setOnClickListener(this);
        riskLayout.setOnClickListener(this);
        tvValue52.setOnClickListener(this);
        item2Layout.setOnClickListener(this);
        noGuaranteeItem2Layout.setOnClickListener(this);
        // Hides the bottom button while the content is scrolled downward past the top, and shows
        // it again on any upward scroll.
        scrollView.setScrollViewListener(new ReScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ReScrollView view, int x, int y, int oldX,int oldY) {
                // Positive when the content moves down the page, for example oldY 40 and y 70 give
                // 30; negative when scrolling back up.
                int scrollDistance = y - oldY;
                if (scrollDistance >= 0 && showActionButton) {
                    if (y > 0) {
                        // Requiring oldY above 0 ignores the first step off the very top: a move
                        // from 0 to 20 keeps the button, while a further step from 20 to 45 hides
                        // it.
                        if (oldY > 0) {
                            actionBtn.setVisibility(View.GONE);
                            showActionButton = false;
                            Animation animationSet = AnimationUtils.loadAnimation(
                                    getApplicationContext(),
                                    R.anim.bottom_btn_animation
                            );
                            actionBtn.setAnimation(animationSet);
                            // Disabling the hidden button keeps it from taking clicks while it is
                            // gone; the show branch below enables it again.
                            actionBtn.setEnabled(false);
                        }
                    }
                } else if (scrollDistance < 0 && (!showActionButton)) {
                    // Reached only while the button is hidden, so an upward scroll of any size,
                    // for example y 30 after oldY 45, brings it back once and further upward steps
                    // do nothing.
                    showActionButton = true;
                    actionBtn.setVisibility(View.VISIBLE);
                    Animation animationSet = AnimationUtils.loadAnimation(
                            getApplicationContext(),
                            R.anim.bottom_btn_show_anmation
                    );
                    actionBtn.setAnimation(animationSet);
                    actionBtn.setEnabled(true);
                }
            }
        });
        // The first load starts here, after all listeners are attached, so the refresh header and
        // the click handlers are in place when data arrives.
        loadDebtDetail(debtId);
    }

    /**
     * The network call and JSON parsing run off the main thread, and the result is posted to
     * messageHandler. A result_code of 0 carries result_object, and any other code carries
     * result_message. On a JSONException the same failure marker as for an IOException is posted.
     */
    private void loadDebtDetail(final int debtId) {
        // Called on the caller's thread, which is the main thread for both onRefresh and
        // setListeners. On success, showDebtInfo and messageHandler hide the indicator later.
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = DebtApi.fetchDebtDetail(debtId);
                    JSONObject json = new JSONObject(data);
                    Log.e(logTag, json.toString());
                    Message msg = new Message();
                    // A missing result_code, a missing result_object on success, or a non-OK code
                    // without result_message throws JSONException and is reported with the failure
                    // code 100 below.
                    if (json.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(
                                json.getInt("result_code"),
                                json.getJSONObject("result_object")
                        );
                    } else {
                        msg.obj = new ApiResponse(
                                json.getInt("result_code"),
                                json.getString("result_message")
                        );
                    }
                    // The message has no what value; messageHandler tells the outcomes apart only
                    // by the ApiResponse code.
                    messageHandler.sendMessage(msg);

                } catch (IOException e) {
                    Message msg = new Message();
                    msg.obj = new ApiResponse(100);
                    messageHandler.sendMessage(msg);
                    hideLoading();
                    e.printStackTrace();
                } catch (JSONException e) {
                    Message msg = new Message();
                    msg.obj = new ApiResponse(100);
                    messageHandler.sendMessage(msg);
                    hideLoading();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * This handler is created during field initialisation on the main thread, so handleMessage
     * updates views there. Code 100 only closes the refresh header and leaves the current data on
     * screen; the worker thread has already hidden the loading indicator in that case. Every other
     * code goes through showDebtInfo, which sends non-zero codes to handleResponse.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 100 表示网络请求失败
            if (((ApiResponse) msg.obj).getCode() == 100) {
                // Only the refresh header is closed here, so the views keep the last loaded data.
                // A server reply whose own result_code is 100 also takes this branch and never
                // reaches handleResponse.
                refreshScrollView.finishRefresh("更新于：" + StringUtils.getCurrentTime());
            } else {
                try {
                    // finishRefresh and hideLoading follow showDebtInfo, so they run only if it
                    // returns without throwing.
                    showDebtInfo((ApiResponse) msg.obj);
                    refreshScrollView.finishRefresh("更新于：" + StringUtils.getCurrentTime());
                    hideLoading();
                } catch (JSONException e) {
                    // A JSONException from showDebtInfo, for example a missing debt_status key,
                    // hides the indicator but leaves the refresh header open. Any views that call
                    // had already set stay as they are.
                    hideLoading();
                    e.printStackTrace();
                }
            }
        }
    };

    // 初始化控件
    private void initViews() {
        initTitleBar();
        // Pull-down gestures on this view call onRefresh, and a RefreshTopView is set as its
        // pull-down element, whose text finishRefresh later updates.
        refreshScrollView = (PullDownScrollView) findViewById(R.id.refresh_root);
        refreshScrollView.setRefreshListener(this);
        refreshScrollView.setPullDownElastic(new RefreshTopView(this));
        scrollView = (ReScrollView) findViewById(R.id.act_transferinformation_sv);
        repayListView = (ListViewForScrollView) findViewById(R.id.lv_transfer_information_act);
        investLimitTv = (TextView) findViewById(R.id.act_transfer_information_invest_limit);
        investLimitLayout = (LinearLayout) findViewById(R.id.act_transfer_information_invest_limit_ll);
        riskLayout = (RelativeLayout) findViewById(R.id.act_transfer_information_risk_rl);
        riskLevelTv = (TextView) findViewById(R.id.act_transfer_information_risk_level);
        riskBtnTv = (TextView) findViewById(R.id.act_transfer_information_risk_btn);
        hideLayout = (LinearLayout) findViewById(R.id.act_transfer_information_hidell);
        tvValue11 = (TextView) findViewById(R.id.act_transferinformation_tv_ll11);
        tvValue12 = (TextView) findViewById(R.id.act_transferinformation_tv_ll12);
        tvValue13 = (TextView) findViewById(R.id.act_transferinformation_tv_ll13);
        tvValue14 = (TextView) findViewById(R.id.act_transferinformation_tv_ll11);
        tvValue22 = (TextView) findViewById(R.id.act_transferinformation_tv_ll22);
        yieldToMaturityLayout = (LinearLayout) findViewById(R.id.act_transfer_information_yield_to_maturity);
        tvValue31 = (TextView) findViewById(R.id.act_transferinformation_tv_ll31);
        tvValue32 = (TextView) findViewById(R.id.act_transferinformation_tv_ll32);
        tvValue41 = (TextView) findViewById(R.id.act_transferinformation_tv_ll41);
        tvValue42 = (TextView) findViewById(R.id.act_transferinformation_tv_ll42);
        tvValue51 = (TextView) findViewById(R.id.act_transferinformation_tv_ll51);
        tvValue52 = (TextView) findViewById(R.id.act_transferinformation_tv_ll52);
        tvValue53 = (TextView) findViewById(R.id.act_transferinformation_tv_ll53);
        tvValue54 = (TextView) findViewById(R.id.act_transferinformation_tv_ll54);
        tvValue61 = (TextView) findViewById(R.id.act_transferinformation_tv_ll61);
        tvValue62 = (TextView) findViewById(R.id.act_transferinformation_tv_ll62);
        // 我会获得
        wantGetTv = (TextView) findViewById(R.id.act_transferinformation_tv_wantget);
        wantGetCountTv = (TextView) findViewById(R.id.act_transferinformation_tv_wantgetcount);
        // Tips H5
        tipsWebView = (WebView) findViewById(R.id.act_transfer_information_tips_web);
        // 按钮
        actionBtn = (TextView) findViewById(R.id.act_transferinformation_tvbtn);
        // 项目item
        item1Layout = (LinearLayout) findViewById(R.id.act_transfer_information_item1);
        item2Layout = (LinearLayout) findViewById(R.id.act_transfer_information_item2);
        noGuaranteeItem1Layout = (LinearLayout) findViewById(R.id.act_transfer_information_noguarantee_item1);
        noGuaranteeItem2Layout = (LinearLayout) findViewById(R.id.act_transfer_information_noguarantee_item2);
        // 还款方案布局
        repaymentPlanLayout = (LinearLayout) findViewById(R.id.act_transfer_information_repayment_plan);
        noRepaymentPlanTv = (TextView) findViewById(R.id.act_transfer_information_no_repayment_plan);

    }

    // 将项目的各个View绑定
    private void bindItemViews(View investLayout, View projectLayout, int caseId) {
        // Called once per successful load with the two visible card layouts. It builds fresh
        // holders, so any view that the chosen caseId does not look up stays null in them.
        investViewHolder = new InvestViewHolder();
        investViewHolder.label1Tv = (TextView) investLayout.findViewById(R.id.item_invest_tv_1);
        investViewHolder.label2Tv = (TextView) investLayout.findViewById(R.id.item_invest_tv_2);
        // The debt card's second label is always hidden, whatever the caseId.
        investViewHolder.label2Tv.setVisibility(View.GONE);
        investViewHolder.label3Tv = (TextView) investLayout.findViewById(R.id.item_invest_tv_3);
        investViewHolder.label3Tv.setMaxEms(100);
        investViewHolder.moneyNameTv = (TextView) investLayout.findViewById(R.id.item_invest_tv_money_name);
        investViewHolder.moneyTv = (TextView) investLayout.findViewById(R.id.item_invest_tv_money);
        investViewHolder.case21Tv = (TextView) investLayout.findViewById(R.id.tv_case21);
        investViewHolder.case22Tv = (TextView) investLayout.findViewById(R.id.tv_case22);
        investViewHolder.timelineNameTv = (TextView) investLayout.findViewById(R.id.item_invest_tv_timeline_name);
        investViewHolder.timelineTv = (TextView) investLayout.findViewById(R.id.item_invest_tv_timeline);
        investViewHolder.convertNameTv = (TextView) investLayout.findViewById(R.id.item_invest_tv_convert_name);
        investViewHolder.convertTv = (TextView) investLayout.findViewById(R.id.item_invest_tv_convert);
        investViewHolder.convertRateNameTv = (TextView) investLayout.findViewById(R.id.item_invest_tv_convertrate_name);
        investViewHolder.convertRateTv = (TextView) investLayout.findViewById(R.id.item_invest_tv_convertrate);
        investViewHolder.progressTv = (TextView) investLayout.findViewById(R.id.tv_progressbar);
        investViewHolder.progressBar = (SpringProgressView) investLayout.findViewById(R.id.progressBar);
        investViewHolder.star1Tv = (TextView) investLayout.findViewById(R.id.star_1);
        investViewHolder.star2Tv = (TextView) investLayout.findViewById(R.id.star_2);
        investViewHolder.star3Tv = (TextView) investLayout.findViewById(R.id.star_3);
        investViewHolder.star4Tv = (TextView) investLayout.findViewById(R.id.star_4);
        investViewHolder.star5Tv = (TextView) investLayout.findViewById(R.id.star_5);
        investViewHolder.iconLayout = (LinearLayout) investLayout.findViewById(R.id.item_invest_debt_icon);
        investViewHolder.bottomRightLayout = (LinearLayout) investLayout.findViewById(R.id.rl_right_bottom);
        projectViewHolder = new ProjectViewHolder();
        projectViewHolder.propertyTv = (TextView) projectLayout.findViewById(R.id.item_invest_tv_1);
        projectViewHolder.categoryTv = (TextView) projectLayout.findViewById(R.id.item_invest_tv_2);
        projectViewHolder.nameTv = (TextView) projectLayout.findViewById(R.id.item_invest_tv_3);
        projectViewHolder.timelineNameTv = (TextView) projectLayout.findViewById(R.id.item_invest_tv_timeline_name);
        projectViewHolder.timelineTv = (TextView) projectLayout.findViewById(R.id.item_invest_tv_timeline);
        projectViewHolder.moneyNameTv = (TextView) projectLayout.findViewById(R.id.item_invest_tv_money_name);
        projectViewHolder.moneyTv = (TextView) projectLayout.findViewById(R.id.item_invest_tv_money);
        projectViewHolder.progressTv = (TextView) projectLayout.findViewById(R.id.tv_progressbar);
        projectViewHolder.star1Tv = (TextView) projectLayout.findViewById(R.id.star_1);
        projectViewHolder.star2Tv = (TextView) projectLayout.findViewById(R.id.star_2);
        projectViewHolder.star3Tv = (TextView) projectLayout.findViewById(R.id.star_3);
        projectViewHolder.star4Tv = (TextView) projectLayout.findViewById(R.id.star_4);
        projectViewHolder.star5Tv = (TextView) projectLayout.findViewById(R.id.star_5);
        projectViewHolder.iconIv = (ImageView) projectLayout.findViewById(R.id.item_invest_iv);
        projectViewHolder.nowBtnTv = (TextView) projectLayout.findViewById(R.id.item_invest_btn_now);
        projectViewHolder.progressBar = (SpringProgressView) projectLayout.findViewById(R.id.progressBar);
        projectViewHolder.hiddenLayout = (LinearLayout) projectLayout.findViewById(R.id.item_invest_ll_hiddle);
        projectViewHolder.bottomRightLayout = (LinearLayout) projectLayout.findViewById(R.id.rl_right_bottom);
        projectViewHolder.case21Tv = (TextView) projectLayout.findViewById(R.id.tv_case21);
        projectViewHolder.case22Tv = (TextView) projectLayout.findViewById(R.id.tv_case22);
        // The project card's progress bar, progress text and hidden row are set to INVISIBLE,
        // which keeps their space in the layout, unlike GONE.
        projectViewHolder.progressBar.setVisibility(View.INVISIBLE);
        projectViewHolder.progressTv.setVisibility(View.INVISIBLE);
        projectViewHolder.hiddenLayout.setVisibility(View.INVISIBLE);

        // caseId follows showDebtInfo's branches: 1 is guarantee and leader, 2 is leader only, 3
        // is neither, 4 is guarantee only. The debt card's label4Tv is bound only for 1 and 4, and
        // the project card's label4Tv and leader views only for 1 and 2, which matches what each
        // branch later touches.
        if (caseId == 1) {
            investViewHolder.label4Tv = (TextView) investLayout.findViewById(R.id.item_invest_tv_4);
            projectViewHolder.label4Tv = (TextView) projectLayout.findViewById(R.id.item_invest_tv_4);
            projectViewHolder.leaderLayout = (LinearLayout) projectLayout.findViewById(R.id.item_invest_ll_leader);
            projectViewHolder.leaderTv = (TextView) projectLayout.findViewById(R.id.item_invest_tv_leader);
        } else if (caseId == 2) {
            projectViewHolder.label4Tv = (TextView) projectLayout.findViewById(R.id.item_invest_tv_4);
            projectViewHolder.leaderLayout = (LinearLayout) projectLayout.findViewById(R.id.item_invest_ll_leader);
            projectViewHolder.leaderTv = (TextView) projectLayout.findViewById(R.id.item_invest_tv_leader);
        } else if (caseId == 3) {
        } else if (caseId == 4) {
            investViewHolder.label4Tv = (TextView) investLayout.findViewById(R.id.item_invest_tv_4);
        }
    }

    // 初始化标题栏，设置标题内容
    private void initTitleBar() {
        titleLayout = (RelativeLayout) findViewById(R.id.title_transfer_information);
        titleTv = (TextView) titleLayout.findViewById(R.id.title_tv);
        backBtn = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
        homeBtn = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
        // Sets a fixed title. Back simply closes this screen and the home button is hidden.
        titleTv.setText("出让详情");
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        homeBtn.setVisibility(View.INVISIBLE);
        // The two blue column headers reuse one item layout, so each title TextView is found
        // inside its own column and not by a screen-wide id.
        blueColumn1 = (RelativeLayout) findViewById(R.id.act_transfer_information_blue_column1);
        blueColumn3 = (RelativeLayout) findViewById(R.id.act_transfer_information_blue_column3);
        blueTitle1 = (TextView) blueColumn1.findViewById(R.id.item_blue_column_tv);
        blueTitle3 = (TextView) blueColumn3.findViewById(R.id.item_blue_column_tv);
        blueTitle1.setText("还款计划");
        blueTitle3.setText("原项目信息");
    }

    // 滚动到界面顶部
    private void scrollToTop() {
        // Looks up the scroll view again by the same id used in initViews, then smooth-scrolls so
        // each new load is shown from the top.
        scrollView = (ReScrollView) findViewById(R.id.act_transferinformation_sv);
        scrollView.smoothScrollTo(0, 0);
    }

    // 更新Layout上的数据
    private void showDebtInfo(ApiResponse msg) throws JSONException {
        // Any code other than STATUS_OK skips all view updates and is passed to handleResponse.
        if (msg.getCode() == AppUtils.STATUS_OK) {
            // project_guarantee is read with getString, which throws JSONException if the key is
            // absent. invest_leader uses optString, which yields an empty string for a missing
            // key. The four branches cover every combination of empty and non-empty, so exactly
            // one runs.
            if (!StringUtils.isEmpty(msg.getData().getString("project_guarantee"))
                    && StringUtils.isEmpty(msg.getData().optString("invest_leader"))) {
                item1Layout.setVisibility(View.VISIBLE);
                item2Layout.setVisibility(View.GONE);
                noGuaranteeItem1Layout.setVisibility(View.GONE);
                noGuaranteeItem2Layout.setVisibility(View.VISIBLE);
                // Guarantee only: the debt card with the guarantee row is paired with the project
                // card that has no leader row, and caseId 4 binds the debt card's label4Tv that
                // shows the guarantee text.
                bindItemViews(item1Layout, noGuaranteeItem2Layout, 4);
                investViewHolder.label4Tv.setText(msg.getData().getString("project_guarantee"));
            } else if (StringUtils.isEmpty(msg.getData().getString("project_guarantee"))
                    && StringUtils.isEmpty(msg.getData().optString("invest_leader"))) {
                item1Layout.setVisibility(View.GONE);
                item2Layout.setVisibility(View.GONE);
                noGuaranteeItem1Layout.setVisibility(View.VISIBLE);
                noGuaranteeItem2Layout.setVisibility(View.VISIBLE);
                // Neither value: both plain cards are shown, and caseId 3 binds no optional views,
                // so nothing more is set in this branch.
                bindItemViews(noGuaranteeItem1Layout, noGuaranteeItem2Layout, 3);
            } else if (StringUtils.isEmpty(msg.getData().getString("project_guarantee"))
                    && !StringUtils.isEmpty(msg.getData().optString("invest_leader"))) {
                item1Layout.setVisibility(View.GONE);
                item2Layout.setVisibility(View.VISIBLE);
                noGuaranteeItem1Layout.setVisibility(View.VISIBLE);
                noGuaranteeItem2Layout.setVisibility(View.GONE);
                // Leader only: the project card with the leader row is used, its label4Tv is
                // hidden and the leader text is shown instead.
                bindItemViews(noGuaranteeItem1Layout, item2Layout, 2);
                projectViewHolder.label4Tv.setVisibility(View.GONE);
                String leader = msg.getData().optString("invest_leader");
                projectViewHolder.leaderLayout.setVisibility(View.VISIBLE);
                projectViewHolder.leaderTv.setText(leader);
            } else if (!StringUtils.isEmpty(msg.getData().getString("project_guarantee"))
                    && !StringUtils.isEmpty(msg.getData().optString("invest_leader"))) {
                item1Layout.setVisibility(View.VISIBLE);
                item2Layout.setVisibility(View.VISIBLE);
                noGuaranteeItem1Layout.setVisibility(View.GONE);
                noGuaranteeItem2Layout.setVisibility(View.GONE);
                // Both values: the guarantee text goes to the debt card's label4Tv, and the leader
                // text goes to the project card, whose label4Tv is hidden.
                bindItemViews(item1Layout, item2Layout, 1);
                investViewHolder.label4Tv.setText(msg.getData().getString("project_guarantee"));
                projectViewHolder.label4Tv.setVisibility(View.GONE);
                String leader = msg.getData().optString("invest_leader");
                projectViewHolder.leaderLayout.setVisibility(View.VISIBLE);
                projectViewHolder.leaderTv.setText(leader);
            }

            // Stored for onClick: debtStatus decides what the bottom button does, and projectId
            // becomes the extra for the project screen.
            debtStatus = msg.getData().getInt("debt_status");
            projectId = msg.getData().getInt("project_id");
            // An empty debt_info_display means the repayment table is filled; otherwise that text
            // is shown in place of the plan section.
            if (StringUtils.isEmpty(msg.getData().getString("debt_info_display"))) {
                noRepaymentPlanTv.setVisibility(View.GONE);
                wantGetTv.setText(msg.getData().getString("debt_expect_income"));
                // Shows the number of repay_list entries as a plain string, for example "6" for
                // six entries.
                wantGetCountTv.setText(msg.getData().getJSONArray("repay_list").length() + "");
                // 还款列表数据
                repayItems = new ArrayList<>();
                for (int i = 0; i < msg.getData().getJSONArray("repay_list").length(); i++) {
                    repayItem = new RepayRecord();
                    // Every field is read with getString, so a repay_list entry missing any of the
                    // four keys stops showDebtInfo with a JSONException.
                    repayItem.setRepayTime(msg.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_time"));
                    repayItem.setRepayCapital(msg.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_capital"));
                    repayItem.setRepayIncome(msg.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_income"));
                    repayItem.setRepayStatus(msg.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_status"));
                    repayItems.add(repayItem);
                }
                repayAdapter = new RepayListAdapter(this, repayItems);
                repayListView.setAdapter(repayAdapter);
            } else {
                // Only the plan layout is hidden here, and noRepaymentPlanTv receives the server
                // text.
                repaymentPlanLayout.setVisibility(View.GONE);
                noRepaymentPlanTv.setText(msg.getData().getString("debt_info_display"));
            }
            // debt_progress_bar is read as an int against a maximum of 100, while the separate
            // debt_progress string is what the label shows.
            investViewHolder.progressBar.setMaxCount(100f);
            investViewHolder.progressBar.setCurrentCount(msg.getData().getInt("debt_progress_bar"));
            investViewHolder.progressTv.setText(msg.getData().getString("debt_progress"));
            // Colour bands: below 50 is red, 50 to 74 is orange, and 75 and up is green, so 60
            // gives orange. The three tests cover every int, so one colour is always set.
            if (msg.getData().getInt("debt_progress_bar") < 50) {
                investViewHolder.progressTv.setTextColor(AppUtils.COLOR_RED);
            } else if (msg.getData().getInt("debt_progress_bar") >= 50
                    && msg.getData().getInt("debt_progress_bar") < 75) {
                investViewHolder.progressTv.setTextColor(AppUtils.COLOR_ORANGE);
            } else if (msg.getData().getInt("debt_progress_bar") >= 75) {
                investViewHolder.progressTv.setTextColor(AppUtils.COLOR_GREEN);
            }
            // The debt card always carries the fixed label 转 and the debt name. Its rate text uses
            // size 11, against 16 on the project card.
            investViewHolder.label1Tv.setText("转");
            investViewHolder.label3Tv.setText(msg.getData().getString("debt_name"));
            investViewHolder.moneyTv.setText(msg.getData().getString("debt_amount"));
            investViewHolder.case21Tv.setTextSize(11);
            investViewHolder.case21Tv.setText(msg.getData().getString("debt_rate"));
            investViewHolder.convertTv.setText(msg.getData().getString("debt_convert"));
            investViewHolder.convertRateTv.setText(msg.getData().getString("debt_convertrate"));
            investViewHolder.timelineTv.setText(msg.getData().getString("debt_duration"));
            // project_credit_level is doubled and truncated to count half stars: 3.5 gives 7,
            // which is three full stars and half of the fourth; 2.7 gives 5, which is two full
            // stars and half of the third. Each case sets all five stars, so nothing from an
            // earlier load remains.
            switch ((int) (msg.getData().getDouble("project_credit_level") * 2)) {
                case 0:
                    investViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_night);
                    investViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_night);
                    investViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_night);
                    investViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_night);
                    investViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_night);
                    break;
                case 1:
                    investViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_middle);
                    investViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_night);
                    investViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_night);
                    investViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_night);
                    investViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_night);
                    break;
                case 2:
                    investViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_night);
                    investViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_night);
                    investViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_night);
                    investViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_night);
                    break;
                case 3:
                    investViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_middle);
                    investViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_night);
                    investViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_night);
                    investViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_night);
                    break;
                case 4:
                    investViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_night);
                    investViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_night);
                    investViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_night);
                    break;
                case 5:
                    investViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_middle);
                    investViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_night);
                    investViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_night);
                    break;
                case 6:
                    investViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_night);
                    investViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_night);
                    break;
                case 7:
                    investViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_middle);
                    investViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_night);
                    break;
                case 8:
                    investViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_night);
                    break;
                case 9:
                    investViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_middle);
                    break;
                case 10:
                    investViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_light);
                    investViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_light);
                    break;
                // A doubled value outside 0 to 10, for example a level of 6 giving 12, leaves the
                // stars as they were.
                default:
                    break;
            }
            // The discount icon opens a one-button dialog with a fixed notice. The listener is set
            // again on each load, on the newly bound iconLayout.
            investViewHolder.iconLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OneButtonDialog.Builder builder = new OneButtonDialog.Builder(
                            DebtsInformationActivity.this);
                    builder.setMessage(getString(R.string.dialog_discount_notice));
                    builder.setTitle("温馨提示");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });

            // Only statuses 0, 1, 3, 4 and 5 get a text and colour; any other value, such as 2,
            // leaves the button as the layout or an earlier load set it. The label does not decide
            // the action, because onClick checks debtStatus itself.
            switch (msg.getData().getInt("debt_status")) {
                case 0:
                    actionBtn.setText("暂停交易（0:00-1:00系统结算）");
                    actionBtn.setBackgroundResource(R.color.black20);
                    break;
                case 1:
                    actionBtn.setText("立即受让");
                    actionBtn.setBackgroundResource(R.color.blue_common);
                    break;
                case 3:
                    actionBtn.setText("出让成功");
                    actionBtn.setBackgroundResource(R.color.progress_green);
                    break;
                case 4:
                    actionBtn.setText("已撤单");
                    actionBtn.setBackgroundResource(R.color.black20);
                    break;
                case 5:
                    actionBtn.setText("审核中");
                    actionBtn.setBackgroundResource(R.color.progress_orange);
                    break;
            }

            // Values 1 to 8 map to a one-character property mark; any other value leaves
            // propertyTv unchanged.
            switch (msg.getData().getInt("project_property")) {
                case 1:
                    projectViewHolder.propertyTv.setText("保");
                    break;
                case 2:
                    projectViewHolder.propertyTv.setText("净");
                    break;
                case 3:
                    projectViewHolder.propertyTv.setText("押");
                    break;
                case 4:
                    projectViewHolder.propertyTv.setText("供");
                    break;
                case 5:
                    projectViewHolder.propertyTv.setText("理");
                    break;
                case 6:
                    projectViewHolder.propertyTv.setText("筹");
                    break;
                case 7:
                    projectViewHolder.propertyTv.setText("租");
                    break;
                case 8:
                    projectViewHolder.propertyTv.setText("信");
                    break;
            }
            // Categories 1 to 15 set both a label and a matching background drawable.
            switch (msg.getData().getInt("project_category")) {
                case 1:
                    projectViewHolder.categoryTv.setText("乐农业");
                    projectViewHolder.categoryTv.setBackgroundResource(R.drawable.item_textview_geoponics);
                    break;
                case 2:
                    projectViewHolder.categoryTv.setText("乐建材");
                    projectViewHolder.categoryTv.setBackgroundResource(R.drawable.item_textview_building);
                    break;
                case 3:
                    projectViewHolder.categoryTv.setText("乐文创");
                    projectViewHolder.categoryTv.setBackgroundResource(R.drawable.item_textview_winchance);
                    break;
                case 4:
                    projectViewHolder.categoryTv.setText("乐房产");
                    projectViewHolder.categoryTv.setBackgroundResource(R.drawable.item_textview_house);
                    break;
                case 5:
                    projectViewHolder.categoryTv.setText("乐能源");
                    projectViewHolder.categoryTv.setBackgroundResource(R.drawable.item_textview_energy);
                    break;
                case 6:
                    projectViewHolder.categoryTv.setText("乐餐饮");
                    projectViewHolder.categoryTv.setBackgroundResource(R.drawable.item_textview_food);
                    break;
                case 7:
                    projectViewHolder.categoryTv.setText("乐金融");
                    projectViewHolder.categoryTv.setBackgroundResource(R.drawable.item_textview_banking);
                    break;
                case 8:
                    projectViewHolder.categoryTv.setText("乐商业");
                    projectViewHolder.categoryTv.setBackgroundResource(R.drawable.item_textview_business);
                    break;
                case 9:
                    projectViewHolder.categoryTv.setText("乐保理");
                    projectViewHolder.categoryTv.setBackgroundResource(R.drawable.item_textview_factoring);
                    break;
                case 10:
                    projectViewHolder.categoryTv.setText("乐众筹");
                    projectViewHolder.categoryTv.setBackgroundResource(R.drawable.item_textview_allchips);
                    break;
                case 11:
                    projectViewHolder.categoryTv.setText("乐工贸");
                    projectViewHolder.categoryTv.setBackgroundResource(R.drawable.item_textview_industryandtrade);
                    break;
                case 12:
                    projectViewHolder.categoryTv.setText("乐融租");
                    projectViewHolder.categoryTv.setBackgroundResource(R.drawable.item_textview_financial_lease);
                    break;
                case 13:
                    projectViewHolder.categoryTv.setText("新乐贷");
                    projectViewHolder.categoryTv.setBackgroundResource(R.drawable.item_textview_credit);
                    break;
                case 14:
                    projectViewHolder.categoryTv.setText("乐消费");
                    projectViewHolder.categoryTv.setBackgroundResource(R.drawable.item_textview_consumption);
                    break;
                case 15:
                    projectViewHolder.categoryTv.setText("乐汽车");
                    projectViewHolder.categoryTv.setBackgroundResource(R.drawable.item_textview_car);
                    break;
                // An unknown category clears the text but keeps whatever background was already
                // there.
                default:
                    projectViewHolder.categoryTv.setText("");
                    break;
            }
            projectViewHolder.nameTv.setText(msg.getData().getString("project_name"));
            projectViewHolder.timelineTv.setText(msg.getData().getString("project_duration"));
            projectViewHolder.moneyTv.setText(msg.getData().getString("project_amount"));
            // Same half-star mapping as the debt card, from the same credit level. Values outside
            // 0 to 10 change nothing, because this switch has no default.
            switch ((int) (msg.getData().getDouble("project_credit_level") * 2)) {
                case 0:
                    projectViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_night);
                    projectViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_night);
                    projectViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_night);
                    projectViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_night);
                    projectViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_night);
                    break;
                case 1:
                    projectViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_middle);
                    projectViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_night);
                    projectViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_night);
                    projectViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_night);
                    projectViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_night);
                    break;
                case 2:
                    projectViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_night);
                    projectViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_night);
                    projectViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_night);
                    projectViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_night);
                    break;
                case 3:
                    projectViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_middle);
                    projectViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_night);
                    projectViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_night);
                    projectViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_night);
                    break;
                case 4:
                    projectViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_night);
                    projectViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_night);
                    projectViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_night);
                    break;
                case 5:
                    projectViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_middle);
                    projectViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_night);
                    projectViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_night);
                    break;
                case 6:
                    projectViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_night);
                    projectViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_night);
                    break;
                case 7:
                    projectViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_middle);
                    projectViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_night);
                    break;
                case 8:
                    projectViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_night);
                    break;
                case 9:
                    projectViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_middle);
                    break;
                case 10:
                    projectViewHolder.star1Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star2Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star3Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star4Tv.setBackgroundResource(R.mipmap.star_light);
                    projectViewHolder.star5Tv.setBackgroundResource(R.mipmap.star_light);
                    break;
            }
            projectViewHolder.case21Tv.setTextSize(16);
            projectViewHolder.case21Tv.setText(msg.getData().getString("project_rate"));
            // An empty URL skips Picasso, so iconIv keeps the image from the layout or from an
            // earlier load.
            String imageUrl = msg.getData().getString("project_pic_url");
            if (!StringUtils.isEmpty(imageUrl)) {
                Picasso.with(this).load(imageUrl).into(projectViewHolder.iconIv);
            }

            // risk_level fills the investment-limit row; in onClick, tapping that row opens
            // AboutEvvolinActivity with index 8.
            investLimitTv.setText(msg.getData().getString("risk_level"));
            riskStatus = msg.getData().getInt("risk_status");
            riskText = msg.getData().getString("risk_text");
            // Status 0 shows the text in dark green with no button text. Statuses 1 and 2 show it
            // in orange with 立即测评 or 重新测评 as the button text. Any other value leaves the row
            // unchanged.
            switch (riskStatus) {
                case 0:
                    riskLevelTv.setText(riskText);
                    riskLevelTv.setTextColor(AppUtils.COLOR_DARK_GREEN);
                    riskBtnTv.setText("");
                    break;

                case 1:
                    riskLevelTv.setText(riskText);
                    riskLevelTv.setTextColor(AppUtils.COLOR_ORANGE);
                    riskBtnTv.setText("立即测评");
                    break;

                case 2:
                    riskLevelTv.setText(riskText);
                    riskLevelTv.setTextColor(AppUtils.COLOR_ORANGE);
                    riskBtnTv.setText("重新测评");
                    break;
            }

            // Only status 3 makes hideLayout's children visible; for other statuses this layout is
            // not touched here.
            if (msg.getData().getInt("debt_status") == 3) {
                AppUtils.setLinearChildrenVisibility(hideLayout, View.VISIBLE);
            }
            tvValue12.setText(msg.getData().getString("debt_remain_amount"));
            // With optString, a missing invest_start_amount shows as just the unit 元.
            tvValue13.setText(msg.getData().optString("invest_start_amount") + "元");
            // The yield-to-maturity row is filled only for status 1; for any other status its
            // children are hidden.
            if (msg.getData().getInt("debt_status") == 1) {
                tvValue22.setText(msg.getData().getString("yieldToMaturity"));
            } else {
                AppUtils.setLinearChildrenVisibility(yieldToMaturityLayout, View.GONE);
            }
            tvValue32.setText(msg.getData().getString("debt_value_day"));
            tvValue42.setText(msg.getData().getString("debt_repay_way"));
            tvValue62.setText(msg.getData().getString("project_repay_day"));
            // tips_new is loaded as inline HTML in UTF-8 with a null base URL, so the web view
            // renders the string itself and fetches no page for it.
            String tips_new = msg.getData().getString("tips_new");
            tipsWebView.loadDataWithBaseURL(null, tips_new, "text/html", "utf-8",
                    null);
            // Scrolls back up and hides the indicator after all views are filled; messageHandler
            // then hides it again and closes the refresh header.
            scrollToTop();
            hideLoading();
        } else {
            // handleResponse is inherited from BaseActivity, and it receives the result_message
            // that loadDebtDetail packed into the ApiResponse.
            handleResponse(msg);
        }
    }


    // 受让前的校验请求
    private void requestDebtTransfer() {
        // This is a pre-check before the amount input opens. The reply goes through this
        // instance's handler to handleTransferResult. On an IO or JSON failure no reply is
        // sent, and the loading indicator is only hidden, so the user stays on this screen.
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = DebtApi.fetchInvestCheck(debtId);
                    JSONObject json = new JSONObject(data);
                    Log.e(logTag, json.toString());
                    Message msg = new Message();
                    if (json.getInt("result_code") == AppUtils.STATUS_OK) {
                        // A passing check carries only the code; the next screen gets nothing from
                        // this reply apart from debtId.
                        msg.obj = new ApiResponse(json.getInt("result_code"));
                    } else {
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    }
                    // Posting to handler instead of messageHandler sends the reply to
                    // handleTransferResult rather than to showDebtInfo.
                    handler.sendMessage(msg);

                } catch (IOException e) {
                    hideLoading();
                    e.printStackTrace();
                } catch (JSONException e) {
                    hideLoading();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 处理受让校验请求的结果
     */
    private void handleTransferResult(ApiResponse msg) {
        // Hidden first for every code, since the worker thread leaves the indicator on screen
        // whenever it does send a reply.
        hideLoading();
        // Only a code equal to AppUtils.STATUS_OK opens the amount input for the same debt id; every
        // other code goes to handleResponse.
        if (msg.getCode() == AppUtils.STATUS_OK) {
            // The amount screen gets the same int key "id" that this screen read in onCreate.
            Bundle data = new Bundle();
            Intent intent = new Intent(this, InputAmountDebtActivity.class);
            data.putInt("id", debtId);
            intent.putExtras(data);
            startActivity(intent);
        } else {
            handleResponse(msg);
        }
    }

    /**
     * Static, so it holds no hidden reference to the activity; activityRef is its only link, and
     * the activity must be passed in when it is built.
     */
    static class WeakActivityHandler extends Handler {
        // WeakReference to the outer class's instance.
        WeakReference<DebtsInformationActivity> activityRef;

        WeakActivityHandler(DebtsInformationActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // This is null once the activity has been garbage-collected; the reply is then dropped
            // and no screen opens.
            DebtsInformationActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleTransferResult((ApiResponse) message.obj);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The ids match the views registered in setListeners. The title bar's back button has its
        // own listener and never comes here.
        switch (v.getId()) {

            case R.id.act_transferinformation_tvbtn:
                // Status 3 returns at once, and the switch below acts only on status 1, so taps
                // with status 0, 4 or 5 do nothing either.
                if (debtStatus == 3) {
                    return;
                }
                switch (debtStatus) {
                    case 1:
                        requestDebtTransfer();
                        break;
                }
                break;

            case R.id.act_transferinformation_tv_ll52:
                // Passes tvValue52 itself to AppUtils.showCallDialog, not a string taken from it.
                AppUtils.showCallDialog(this, tvValue52);
                break;

            case R.id.act_transfer_information_invest_limit_ll:
                Intent intent = new Intent(this, AboutEvvolinActivity.class);
                Bundle data = new Bundle();
                data.putInt("index", 8);
                intent.putExtras(data);
                startActivity(intent);
                break;

            case R.id.act_transfer_information_item2:
            case R.id.act_transfer_information_noguarantee_item2:
                // Both project card variants open the original project with projectId and fromdebt
                // 1; before the first load, projectId is still 0.
                Intent project = new Intent(this, InvestInformationActivity.class);
                project.putExtra("id", projectId);
                project.putExtra("fromdebt", 1);
                startActivity(project);
                break;

            case R.id.act_transfer_information_risk_rl:
                // Uses riskStatus from the last load, and any value other than 0, 1 or 2 does
                // nothing. Status 1 passes isFirstTime true to the assessment screen, and status 2
                // opens MyMeansActivity with index 2.
                switch (riskStatus) {
                    case 0:
                        startActivity(new Intent(this, LoginActivity.class));
                        break;

                    case 1:
                        Intent intent1 = new Intent(this, MymeansRiskassessmentActivity.class);
                        Bundle data1 = new Bundle();
                        data1.putBoolean("isFirstTime", true);
                        intent1.putExtras(data1);
                        startActivity(intent1);
                        break;

                    case 2:
                        Intent intent2 = new Intent(this, MyMeansActivity.class);
                        Bundle data2 = new Bundle();
                        data2.putInt("index", 2);
                        intent2.putExtras(data2);
                        startActivity(intent2);
                        break;
                }
                break;
        }
    }

    /**
     * Feeds the repayment table: row 0 is a fixed header, and each later row shows repayItems at
     * its position minus one.
     */
    class RepayListAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<RepayRecord> repayItems;
        RepayViewHolder holder = null;

        public RepayListAdapter(Context context, List<RepayRecord> repayItems) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.repayItems = repayItems;
        }

        public int getCount() {
            // The extra row is the header, so three records give a count of 4 and an empty list
            // still shows the header.
            return repayItems.size() + 1;
        }

        public Object getItem(int position) {
            return repayItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A row is filled only when it is inflated here. A reused convertView is returned as it
         * is, with its tag read back into holder.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new RepayViewHolder();
                // Inflated with a null parent, so the layout parameters declared on the row's root
                // view are not applied.
                convertView = inflater.inflate(R.layout.item_4bisection_layout, null);
                holder.dateTv = (TextView) convertView.findViewById(R.id.item_4bisection1);
                holder.interestTv = (TextView) convertView.findViewById(R.id.item_4bisection2);
                holder.capitalTv = (TextView) convertView.findViewById(R.id.item_4bisection3);
                holder.statusTv = (TextView) convertView.findViewById(R.id.item_4bisection4);
                holder.statusImage = (ImageView) convertView.findViewById(R.id.item_4bisection_image);

                // Header row: fixed column titles, and the status column shows text instead of an
                // icon.
                if (position == 0) {
                    holder.dateTv.setText("还款日期");
                    holder.interestTv.setText("还款利息");
                    holder.capitalTv.setText("还款本金");
                    holder.statusImage.setVisibility(View.GONE);
                    holder.statusTv.setVisibility(View.VISIBLE);
                    holder.statusTv.setText("还款状态");
                    holder.statusTv.setTextColor(getResources().getColor(R.color.black80));
                } else {
                    // The position minus one offset skips the header, so position 1 shows the
                    // first record.
                    holder.dateTv.setText(repayItems.get(position - 1).getRepayTime());
                    holder.interestTv.setText(repayItems.get(position - 1).getRepayIncome());
                    holder.capitalTv.setText(repayItems.get(position - 1).getRepayCapital());
                    // repay_status is kept as a string: "0" and "1" show the no and yes icons, "2"
                    // shows 作废 in dark text and "3" shows 逾期处理 in red. Any other value changes
                    // neither view and leaves the layout defaults.
                    if (repayItems.get(position - 1).getRepayStatus().equals("0")) {
                        holder.statusTv.setVisibility(View.GONE);
                        holder.statusImage.setVisibility(View.VISIBLE);
                        holder.statusImage.setImageResource(R.mipmap.item_transfer_information_table_no);
                    } else if (repayItems.get(position - 1).getRepayStatus().equals("1")) {
                        holder.statusTv.setVisibility(View.GONE);
                        holder.statusImage.setVisibility(View.VISIBLE);
                        holder.statusImage.setImageResource(R.mipmap.item_transfer_information_table_yes);
                    } else if (repayItems.get(position - 1).getRepayStatus().equals("2")) {
                        holder.statusImage.setVisibility(View.GONE);
                        holder.statusTv.setVisibility(View.VISIBLE);
                        holder.statusTv.setText("作废");
                        holder.statusTv.setTextColor(getResources().getColor(R.color.black80));
                    } else if (repayItems.get(position - 1).getRepayStatus().equals("3")) {
                        holder.statusImage.setVisibility(View.GONE);
                        holder.statusTv.setVisibility(View.VISIBLE);
                        holder.statusTv.setText("逾期处理");
                        holder.statusTv.setTextColor(getResources().getColor(R.color.warning_red));
                    }
                }
                convertView.setTag(holder);
            } else {
                holder = (RepayViewHolder) convertView.getTag();
            }
            return convertView;
        }

        /**
         * Caches the five row views, so they are looked up only once per inflated row.
         */
        public final class RepayViewHolder {
            public TextView dateTv;
            public TextView interestTv;
            public TextView capitalTv;
            public TextView statusTv;
            public ImageView statusImage;
        }
    }

    /**
     * One repay_list entry, with all four values kept as the strings from the JSON, including the
     * status that getView compares.
     */
    class RepayRecord {
        public String repayTime;
        public String repayIncome;
        public String repayCapital;
        public String repayStatus;

        public String getRepayTime() {
            return repayTime;
        }

        public void setRepayTime(String time) {
            this.repayTime = time;
        }

        public String getRepayIncome() {
            return repayIncome;
        }

        public void setRepayIncome(String income) {
            this.repayIncome = income;
        }

        public String getRepayCapital() {
            return repayCapital;
        }

        public void setRepayCapital(String capital) {
            this.repayCapital = capital;
        }

        public String getRepayStatus() {
            return repayStatus;
        }

        public void setRepayStatus(String status) {
            this.repayStatus = status;
        }
    }

    /**
     * Views of the debt card, filled by bindItemViews. label4Tv is bound only for caseId 1 and 4,
     * so it stays null in a holder built for 2 or 3.
     */
    public class InvestViewHolder {
        public TextView label1Tv;
        public TextView label2Tv;
        public TextView label3Tv;
        public TextView label4Tv;
        public TextView moneyNameTv;
        public TextView moneyTv;
        public TextView case21Tv;
        public TextView case22Tv;
        public TextView timelineNameTv;
        public TextView timelineTv;
        public TextView convertNameTv;
        public TextView convertTv;
        public TextView convertRateNameTv;
        public TextView convertRateTv;
        public TextView star1Tv;
        public TextView star2Tv;
        public TextView star3Tv;
        public TextView star4Tv;
        public TextView star5Tv;
        public TextView progressTv;
        public SpringProgressView progressBar;
        public LinearLayout iconLayout;
        public LinearLayout bottomRightLayout;
    }

    /**
     * Views of the original project card. label4Tv, leaderLayout and leaderTv are bound only for
     * caseId 1 and 2, and stay null otherwise.
     */
    public class ProjectViewHolder {
        public TextView propertyTv;
        public TextView categoryTv;
        public TextView nameTv;
        public TextView label4Tv;
        public TextView timelineNameTv;
        public TextView timelineTv;
        public TextView star1Tv;
        public TextView star2Tv;
        public TextView star3Tv;
        public TextView star4Tv;
        public TextView star5Tv;
        public TextView moneyNameTv;
        public TextView moneyTv;
        public TextView progressTv;
        public TextView case21Tv;
        public TextView case22Tv;
        public TextView nowBtnTv;
        public SpringProgressView progressBar;
        public LinearLayout hiddenLayout;
        public LinearLayout bottomRightLayout;
        public LinearLayout leaderLayout;//投资领头
        public TextView leaderTv;
        public ImageView iconIv;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts Umeng page tracking under logTag. onPause ends it with the same name, so the two
        // calls must stay paired.
        MobclickAgent.onPageStart(logTag);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the page session that onResume began, under the same name.
        MobclickAgent.onPageEnd(logTag);
        MobclickAgent.onPause(this);
    }
}
