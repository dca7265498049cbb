/*
 * Shows the detail screen for one transferable investment, which the invest_id launch extra
 * identifies. A worker thread fetches the detail JSON and passes it through a main-thread Handler
 * to showDetail. showDetail fills the text fields, sets which sections are visible and builds four
 * kinds of list rows from the response arrays, using the inner item and adapter classes. Contract
 * PDFs are fetched on demand by separate threads that publish a file path and a ready flag, and
 * the click handlers read them on the next tap. The bottom buttons follow a numeric status from
 * the response and open the transfer, transfer detail or cancel screens; the fetch repeats on
 * every onResume.
 */
package com.evvolin.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.api.InvestApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.model.Profile;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.ListViewForScrollView;
import com.evvolin.view.TwoButtonDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are written by showDetail on the main thread, except the two PDF path and flag
 * pairs, which the download threads write.
 */
public class MyDebtInformationActivity extends BaseActivity {

    /**
     * Log tag for the raw response that requestDetail prints.
     */
    private String tag = "MyDebtInformationActivity";
    private TextView titleText;
    private ImageButton titleBackButton, titleHomeButton;
    private RelativeLayout titleLayout;
    private WebView webView;
    private ScrollView scrollView;
    /**
     * Plain text fields that showDetail fills directly from keys of result_object on each
     * successful response.
     */
    private TextView realNameText, idTypeText, idCodeText, investRealNameText, investIdTypeText, investIdCodeText, investTimeText, investAmountText,
            investBonusAmountText,  investCardAmountText, investExchangeAmountText, investRealAmountText, investNoExchangeAmountText,
            investRemainDurationText, investStatusText, investNoteText;
    private TextView contractDescText, originContractDescText, projectNameText, projectRateText, projectTermText, projectDescText,
            projectRepayDayText, projectRepayWayText, investExpectIncomeText, investExpectCountText, debtExchangePeriodText, debtWarmTipText,
            debtRuleText;
    /**
     * Row for the certify_url link, hidden whenever that value is empty.
     */
    private LinearLayout certifyUrlLayout;
    private TextView certifyUrlText;
    private ListViewForScrollView repayListView;
    private RepayAdapter repayAdapter;
    /**
     * Scratch reference reused by the repay_list parsing loop; after parsing, only the list it was
     * added to matters.
     */
    private RepayItem repayItem;
    /**
     * A new list is built on every successful response, so each reload replaces the rows instead
     * of appending to them.
     */
    private ArrayList<RepayItem> repayList;
    private RelativeLayout buttonLayout;
    private TextView mainButton, leftButton, rightButton;
    /**
     * Section containers; showDetail sets their visibility from whether their arrays or values are
     * present in the response.
     */
    private LinearLayout incomeLayout,debtLayout,debtRecordLayout,bonusCardLayout,overdueLayout,paymentLayout;
    private ListViewForScrollView debtSuccessListView;
    /**
     * Transfer records, also rebuilt from scratch on each response, shown by DebtAdapter.
     */
    private ArrayList<Profile> debtList;
    private Profile debtItem;
    private DebtAdapter debtAdapter;
    /**
     * Figures of the last transfer record, shown next to the second repayment table.
     */
    private TextView expectIncomeNewText, remainAmountNewText;
    private ListViewForScrollView repayListViewNew;
    private RepayAdapter repayAdapterNew;
    private RepayItem repayItemNew;
    /**
     * Repayment rows of the last debt_list entry, shown in the second repayment table.
     */
    private ArrayList<RepayItem> repayListNew;
    private TextView overdueTitleText, paymentTitleText;
    private ListViewForScrollView overdueListView, paymentListView;
    private TextView overdueTotalText, paymentTotalText;
    private OverdueAdapter overdueAdapter;
    private OverdueItem overdueItem;
    private ArrayList<OverdueItem> overdueList;
    private PaymentAdapter paymentAdapter;
    private PaymentItem paymentItem;
    private ArrayList<PaymentItem> paymentList;
    private TextView renewalInfoText;
    private TextView renewalInfoNewText;
    /**
     * investId comes from the launch extras. The other three are read from each response with
     * optInt, so a missing key gives 0. debtButtonStatus picks the button set, and debtId is
     * passed to the transfer detail screen.
     */
    private int investId,debtButtonStatus,projectType,debtId;
    /**
     * Created with the no-argument constructor on the main thread, so it is bound to the main
     * looper. Messages posted by the worker in requestDetail are handled here on the UI thread,
     * where views may be changed. msg.obj must hold an ApiResponse.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            try {
                // A JSONException from a missing or mistyped key stops rendering part way and
                // leaves the views already set as they are; the catch still hides the loading
                // indicator.
                showDetail((ApiResponse)  msg.obj);
                hideLoading();
            } catch (JSONException e) {
                hideLoading();
                e.printStackTrace();
            }

        };
    };
    /**
     * Written by the download threads and read by the contract click handlers on the main thread.
     * Because both fields are volatile, a reader that sees the flag true also sees the path
     * written just before it. The flags start false and nothing in this class sets them back.
     */
    private volatile Boolean pdfReady = false, originPdfReady = false;
    private volatile String pdfPath, originPdfPath;

    /**
     * Expects extras that hold invest_id; Bundle.getInt gives 0 when the key is absent. Views are
     * bound before loading because the handler writes into them when the response arrives.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();
        investId = bundle.getInt("invest_id");
        initView();
        initTitleBar();
        // Only starts requestDetail; onResume starts it again, so each time the screen comes to
        // the front the data is refreshed.
        loadData();
        // Runs before any data has arrived; showDetail scrolls again after it renders.
        scrollToTop();
    }


    /**
     * Inflates the layout and binds every view field. It must run before initTitleBar and before
     * any response is rendered, because every lookup depends on setContentView.
     */
    private void initView()
    {
        setContentView(R.layout.act_mydebt_information_layout);
        checkNetwork();
        webView = (WebView) findViewById(R.id.act_mydebt_information_webview);
        scrollView = (ScrollView) findViewById(R.id.act_mydebt_information_sv);
        realNameText = (TextView) findViewById(R.id.act_mydebt_information_real_name);
        idTypeText = (TextView) findViewById(R.id.act_mydebt_information_id_type);
        idCodeText = (TextView) findViewById(R.id.act_mydebt_information_id_code);
        investRealNameText = (TextView) findViewById(R.id.act_mydebt_information_invest_real_name);
        investIdTypeText = (TextView) findViewById(R.id.act_mydebt_information_invest_id_type);
        investIdCodeText = (TextView) findViewById(R.id.act_mydebt_information_invest_id_code);
        investTimeText = (TextView) findViewById(R.id.act_mydebt_information_invest_time);
        investAmountText = (TextView) findViewById(R.id.act_mydebt_information_invest_amount);
        investBonusAmountText = (TextView) findViewById(R.id.act_mydebt_information_invest_bonus_amount);
        investCardAmountText = (TextView) findViewById(R.id.act_mydebt_information_invest_card_amount);
        bonusCardLayout = (LinearLayout) findViewById(R.id.act_mydebt_information_bonusandcard_ll);
        investExchangeAmountText = (TextView) findViewById(R.id.act_mydebt_information_invest_exchange_amount);
        investRealAmountText = (TextView) findViewById(R.id.act_mydebt_information_invest_real_amount);
        investNoExchangeAmountText = (TextView) findViewById(R.id.act_mydebt_information_invest_no_exchange_amount);
        investRemainDurationText = (TextView) findViewById(R.id.act_mydebt_information_invest_remain_duration);
        contractDescText = (TextView) findViewById(R.id.act_mydebt_information_invest_contract_desc);
        originContractDescText = (TextView) findViewById(R.id.act_mydebt_information_invest_origin_contract_desc);
        projectNameText = (TextView) findViewById(R.id.act_mydebt_information_project_name);
        projectRateText = (TextView) findViewById(R.id.act_mydebt_information_project_rate);
        projectRepayDayText = (TextView) findViewById(R.id.act_mydebt_information_project_repay_day);
        projectRepayWayText = (TextView) findViewById(R.id.act_mydebt_information_project_repay_way);
        investStatusText = (TextView) findViewById(R.id.act_mydebt_information_invest_status);
        investExpectIncomeText = (TextView) findViewById(R.id.act_mydebt_information_invest_expect_income);
        investExpectCountText = (TextView) findViewById(R.id.act_mydebt_information_invest_expect_count);
        debtExchangePeriodText = (TextView) findViewById(R.id.act_mydebt_information_debt_exchange_period);
        debtWarmTipText = (TextView) findViewById(R.id.act_mydebt_information_debt_warm_tip);
        debtRuleText = (TextView) findViewById(R.id.act_mydebt_information_debt_rule);
        buttonLayout = (RelativeLayout) findViewById(R.id.act_mydebt_information_tvbtn_rl);
        mainButton = (TextView) findViewById(R.id.act_mydebt_information_tvbtn);
        leftButton = (TextView) findViewById(R.id.act_mydebt_information_tvbtn_left);
        rightButton = (TextView) findViewById(R.id.act_mydebt_information_tvbtn_right);
        repayListView = (ListViewForScrollView) findViewById(R.id.act_mydebt_information_lv1);
        debtSuccessListView = (ListViewForScrollView) findViewById(R.id.act_mydebt_information_debt_success_lv);
        expectIncomeNewText = (TextView) findViewById(R.id.act_mydebt_information_invest_expect_income_new);
        remainAmountNewText = (TextView) findViewById(R.id.act_mydebt_information_invest_remain_amount_new);
        repayListViewNew = (ListViewForScrollView) findViewById(R.id.act_mydebt_information_lv1_new);
        overdueListView = (ListViewForScrollView) findViewById(R.id.act_mydebt_information_overdue);
        overdueTitleText = (TextView) findViewById(R.id.act_mydebt_information_overdue_title);
        overdueTotalText = (TextView) findViewById(R.id.act_mydebt_information_overdue_total);
        paymentListView = (ListViewForScrollView) findViewById(R.id.act_mydebt_information_payment);
        paymentTitleText = (TextView) findViewById(R.id.act_mydebt_information_payment_title) ;
        paymentTotalText = (TextView) findViewById(R.id.act_mydebt_information_payment_total);
        renewalInfoText = (TextView) findViewById(R.id.act_mydebt_information_renewal_info);
        renewalInfoNewText = (TextView) findViewById(R.id.act_mydebt_information_renewal_info_new);

        incomeLayout = (LinearLayout) findViewById(R.id.act_mydebt_information_income_ll);
        debtLayout = (LinearLayout) findViewById(R.id.act_mydebt_information_debt_ll);
        debtRecordLayout = (LinearLayout) findViewById(R.id.act_mydebt_information_debtrecord_ll);
        overdueLayout = (LinearLayout) findViewById(R.id.act_mydebt_information_overdue_ll);
        paymentLayout = (LinearLayout) findViewById(R.id.act_mydebt_information_payment_ll);
        certifyUrlLayout = (LinearLayout) findViewById(R.id.act_mydebt_information_certify_url_ll);
        certifyUrlText = (TextView) findViewById(R.id.act_mydebt_information_certify_url);
    }

    /**
     * Entry point for the first load; it only delegates to requestDetail.
     */
    private void loadData() {
        requestDetail();
    }

    /**
     * Shows the loading indicator and fetches the detail for investId on a new thread; the result
     * reaches showDetail through handler. On a network or parse failure no message is sent, so
     * showDetail is not called and the screen keeps whatever it showed before.
     */
    private void requestDetail() {
        showLoading();
        // Snapshot of investId that the anonymous Runnable captures.
        final int id = investId;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Blocking network call, which is why this code runs off the main thread.
                    String response = InvestApi.fetchDebtDetail(id);
                    JSONObject json = new JSONObject(response);
                    // Logs the whole response at error level under tag.
                    Log.e(tag, json.toString());
                    Message msg = new Message();
                    // On success the result_object is kept as the data; any other code keeps
                    // result_message instead. Both branches keep the code so showDetail can branch
                    // on it.
                    if (json.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getJSONObject("result_object"));
                    } else {
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    }
                    // The Message carries only obj; handleMessage never looks at what.
                    handler.sendMessage(msg);

                } catch (IOException e) {
                    hideLoading();
                    e.printStackTrace();
                } catch (JSONException e) {
                    hideLoading();
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    private void showDetail(ApiResponse response) throws JSONException {
        // A non-zero code skips all rendering and goes to handleResponse. scrollToTop below still runs.
        if (response.getCode() == AppUtils.STATUS_OK) {
            // project_notice is rendered as HTML in the WebView. An empty notice skips loading, so
            // the WebView keeps whatever it last showed.
            if (!StringUtils.isEmpty(response.getData().getString("project_notice"))) {
                StringBuilder buffer = new StringBuilder();

                try {
                    buffer.append(response.getData().getString("project_notice"));
                    // Null base URL and null history URL; the notice string is loaded as HTML text
                    // in UTF-8.
                    webView.loadDataWithBaseURL(null, buffer.toString(), "text/html", "utf-8", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // certify_url must be present as a key. When it is empty the row is hidden; otherwise
            // tapping the text asks for confirmation before opening the link in a browser.
            final String certifyUrl = response.getData().getString("certify_url");
            if (StringUtils.isEmpty(certifyUrl)) {
                certifyUrlLayout.setVisibility(View.GONE);
            } else {
                certifyUrlLayout.setVisibility(View.VISIBLE);
                certifyUrlText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLink(certifyUrl);
                    }
                });
            }

            realNameText.setText(response.getData().getString("real_name"));
            // A full-width colon is appended to the ID type label; the same is done for the
            // investor's ID type below.
            idTypeText.setText(response.getData().getString("id_type")+"：");
            idCodeText.setText(response.getData().getString("id_code"));
            investRealNameText.setText(response.getData().getString("invest_real_name"));
            investIdTypeText.setText(response.getData().getString("invest_id_type")+"：");
            investIdCodeText.setText(response.getData().getString("invest_id_code"));
            investTimeText.setText(response.getData().getString("invest_time"));
            investAmountText.setText(response.getData().getString("invest_amount"));
            investBonusAmountText.setText(response.getData().getString("invest_bonus_amount"));
            investCardAmountText.setText(response.getData().getString("invest_card_amount"));
            // The bonus and card row shows when either amount differs from the exact string
            // "0.00". For example, "0.00" and "5.00" shows it, and "0.00" and "0.00" hides it. The
            // test compares text, so "0" counts as different.
            if(!response.getData().getString("invest_bonus_amount").equals("0.00")||!response.getData().getString("invest_card_amount").equals("0.00")){
                bonusCardLayout.setVisibility(View.VISIBLE);
            }else{
                bonusCardLayout.setVisibility(View.GONE);
            }

            investExchangeAmountText.setText(response.getData().getString("invest_exchange_amount"));
            // The real invested amount gets a currency unit suffix.
            investRealAmountText.setText( response.getData().getString("real_investamount")+"元");
            investNoExchangeAmountText.setText(response.getData().getString("invest_no_exchange_amount"));
            investRemainDurationText.setText(response.getData().getString("invest_remain_duration"));
            // contract_flag decides which contract labels can be tapped, and contract_info carries
            // both labels joined by a comma; see setContractInfo.
            int contractFlag = response.getData().getInt("contract_flag");
            String contractInfo = response.getData().getString("contract_info");
            String contractUrl = response.getData().getString("contract_url");
            String originContractUrl = response.getData().getString("origin_contract_url");
            setContractInfo(contractFlag, contractInfo, contractUrl, originContractUrl);
            projectNameText.setText(""+response.getData().getString("project_name"));
            projectRateText.setText(response.getData().getString("project_rate"));
            projectRepayDayText.setText(response.getData().getString("project_repay_day"));
            projectRepayWayText.setText(response.getData().getString("project_repay_way"));
            investStatusText.setText(response.getData().getString("invest_status"));
            investExpectIncomeText.setText(response.getData().getString("invest_expect_income"));
            // The expected repayment count is the length of repay_list, not a separate field.
            investExpectCountText.setText(""+response.getData().getJSONArray("repay_list").length());
            debtExchangePeriodText.setText(response.getData().getString("debt_exchange_period"));
            debtWarmTipText.setText(response.getData().getString("debt_warm_tip"));
            // optInt gives 0 for an absent key. A status of 0 falls to the default case of
            // setButtonState, which leaves the buttons as they were.
            projectType = response.getData().optInt("project_type");
            debtId= response.getData().optInt("debt_id");
            debtButtonStatus = response.getData().optInt("debt_button_status");
            // Runs on every render, so after returning from the transfer or cancel screens the bar
            // reflects the latest status.
            setButtonState(debtButtonStatus);

            debtRuleText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MyDebtInformationActivity.this, AboutEvvolinActivity.class);
                    Bundle bundle = new Bundle();
                    // Index 2 selects the page of AboutEvvolinActivity that holds the transfer
                    // rules.
                    bundle.putInt("index", 2);
                    intent.putExtras(bundle);
                    MyDebtInformationActivity.this.startActivity(intent);
                }
            });

            if (response.getData().getJSONArray("repay_list")!=null) {
                repayList = new ArrayList<RepayItem>();
                // Each repay_list entry becomes one RepayItem. normal_payment_detail and
                // overdue_detail use optString, so a missing value becomes an empty string, and
                // RepayAdapter then draws that row with the short layout.
                for (int i = 0; i < response.getData().getJSONArray("repay_list").length(); i++) {
                    repayItem = new RepayItem();
                    repayItem.setTime(response.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_time"));
                    repayItem.setCapital(response.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_capital"));
                    repayItem.setIncome(response.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_income"));
                    repayItem.setStatus(response.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_status"));
                    repayItem.setNormalPaymentDetail(response.getData().getJSONArray("repay_list").getJSONObject(i).optString("normal_payment_detail"));
                    repayItem.setOverdueDetail(response.getData().getJSONArray("repay_list").getJSONObject(i).optString("overdue_detail"));
                    repayList.add(repayItem);
                }
                // A new adapter per response replaces all old rows in one step.
                repayAdapter = new RepayAdapter(this, repayList);
                repayListView.setAdapter(repayAdapter);
            }else{
                incomeLayout.setVisibility(View.GONE);
            }

            //debt_list
            if (response.getData().optJSONArray("debt_list")!=null) {
                debtList = new ArrayList<Profile>();
                for (int i = 0; i < response.getData().getJSONArray("debt_list").length(); i++) {
                    debtItem = new Profile();
                    debtItem.setId(response.getData().getJSONArray("debt_list").getJSONObject(i).getString("debt_id"));
                    debtItem.setCreateTime(response.getData().getJSONArray("debt_list").getJSONObject(i).getString("debt_create_time"));
                    debtItem.setExpectIncome(response.getData().getJSONArray("debt_list").getJSONObject(i).getString("debt_expect_income"));
                    debtItem.setInvestAmount(response.getData().getJSONArray("debt_list").getJSONObject(i).getString("debt_invest_amount"));
                    debtItem.setRealName(response.getData().getJSONArray("debt_list").getJSONObject(i).getString("debt_invest_real_name"));
                    debtItem.setRemainDay(response.getData().getJSONArray("debt_list").getJSONObject(i).getString("debt_remain_day"));
                    debtItem.setRemainAmount(response.getData().getJSONArray("debt_list").getJSONObject(i).getString("debt_remain_amount"));
                    debtList.add(debtItem);
                }
                debtAdapter = new DebtAdapter(this, debtList);
                debtSuccessListView.setAdapter(debtAdapter);

                //last trade
                repayListNew = new ArrayList<RepayItem>();
                // The second repayment table, the expected income and the remaining amount all
                // come from the last debt_list entry, at index length - 1; with three transfers
                // that is index 2. The list needs at least one entry for that index to exist.
                for (int i = 0; i < response.getData().getJSONArray("debt_list").getJSONObject(response.getData().getJSONArray("debt_list").length()-1).getJSONArray("repay_list").length(); i++) {
                    repayItemNew = new RepayItem();
                    repayItemNew.setTime(response.getData().getJSONArray("debt_list").getJSONObject(response.getData().getJSONArray("debt_list").length()-1).getJSONArray("repay_list").getJSONObject(i).getString("repay_time"));
                    repayItemNew.setCapital(response.getData().getJSONArray("debt_list").getJSONObject(response.getData().getJSONArray("debt_list").length()-1).getJSONArray("repay_list").getJSONObject(i).getString("repay_capital"));
                    repayItemNew.setIncome(response.getData().getJSONArray("debt_list").getJSONObject(response.getData().getJSONArray("debt_list").length()-1).getJSONArray("repay_list").getJSONObject(i).getString("repay_income"));
                    repayItemNew.setStatus(response.getData().getJSONArray("debt_list").getJSONObject(response.getData().getJSONArray("debt_list").length()-1).getJSONArray("repay_list").getJSONObject(i).getString("repay_status"));
                    repayItemNew.setNormalPaymentDetail(response.getData().getJSONArray("debt_list").getJSONObject(response.getData().getJSONArray("debt_list").length()-1).getJSONArray("repay_list").getJSONObject(i).optString("normal_payment_detail"));
                    repayItemNew.setOverdueDetail(response.getData().getJSONArray("debt_list").getJSONObject(response.getData().getJSONArray("debt_list").length()-1).getJSONArray("repay_list").getJSONObject(i).optString("overdue_detail"));
                    repayListNew.add(repayItemNew);
                }
                repayAdapterNew = new RepayAdapter(this, repayListNew);
                repayListViewNew.setAdapter(repayAdapterNew);
                expectIncomeNewText.setText(response.getData().getJSONArray("debt_list").getJSONObject(response.getData().getJSONArray("debt_list").length()-1).getString("debt_expect_income"));
                remainAmountNewText.setText(response.getData().getJSONArray("debt_list").getJSONObject(response.getData().getJSONArray("debt_list").length()-1).getString("debt_remain_amount"));
                // When transfer records exist, renewal_info goes into the text inside that section
                // and the outer text is hidden. The else branch does the reverse, so at most one
                // renewal text is visible.
                if(!StringUtils.isEmpty(response.getData().optString("renewal_info"))){
                    renewalInfoNewText.setVisibility(View.VISIBLE);
                    renewalInfoNewText.setText(response.getData().optString("renewal_info"));
                }else{
                    renewalInfoNewText.setVisibility(View.GONE);
                }
                renewalInfoText.setVisibility(View.GONE);
            }else{
                debtRecordLayout.setVisibility(View.GONE);
                if(!StringUtils.isEmpty(response.getData().optString("renewal_info"))){
                    renewalInfoText.setVisibility(View.VISIBLE);
                    renewalInfoText.setText(response.getData().optString("renewal_info"));
                }else{
                    renewalInfoText.setVisibility(View.GONE);
                }
            }

            //逾期和预计回款
            if(response.getData().optJSONArray("overdue_list")!=null){
                overdueLayout.setVisibility(View.VISIBLE);
                overdueTitleText.setText(response.getData().optString("overdue_title"));
                overdueList = new ArrayList<OverdueItem>();
                for (int i = 0; i < response.getData().getJSONArray("overdue_list").length(); i++) {
                    overdueItem = new OverdueItem();
                    overdueItem.setUntilDate(response.getData().getJSONArray("overdue_list").getJSONObject(i).getString("until_date"));
                    overdueItem.setInterest(response.getData().getJSONArray("overdue_list").getJSONObject(i).getString("overdue_interest"));
                    overdueItem.setCapital(response.getData().getJSONArray("overdue_list").getJSONObject(i).getString("overdue_capital"));
                    overdueItem.setTotal(response.getData().getJSONArray("overdue_list").getJSONObject(i).getString("overdue_total"));
                    overdueList.add(overdueItem);
                }
                overdueAdapter = new OverdueAdapter(this, overdueList);
                overdueListView.setAdapter(overdueAdapter);
                //逾期合计
                overdueTotalText.setText(response.getData().optString("overdue_amount_detail"));
            }else{
                overdueLayout.setVisibility(View.GONE);
            }

            // Built the same way as the overdue section. payment_amount_detail is shown as
            // received, not summed from the rows.
            if(response.getData().optJSONArray("payment_list")!=null) {
                paymentLayout.setVisibility(View.VISIBLE);
                paymentTitleText.setText(response.getData().optString("payment_title"));
                paymentList = new ArrayList<PaymentItem>();
                for (int i = 0; i < response.getData().getJSONArray("payment_list").length(); i++) {
                    paymentItem = new PaymentItem();
                    paymentItem.setDate(response.getData().getJSONArray("payment_list").getJSONObject(i).getString("payment_date"));
                    paymentItem.setInterest(response.getData().getJSONArray("payment_list").getJSONObject(i).getString("payment_interest"));
                    paymentItem.setCapital(response.getData().getJSONArray("payment_list").getJSONObject(i).getString("payment_capital"));
                    paymentItem.setPenalty(response.getData().getJSONArray("payment_list").getJSONObject(i).getString("payment_penalty"));
                    paymentList.add(paymentItem);
                }
                paymentAdapter = new PaymentAdapter(this, paymentList);
                paymentListView.setAdapter(paymentAdapter);
                //预计回款合计
                paymentTotalText.setText(response.getData().optString("payment_amount_detail"));
            }else{
                paymentLayout.setVisibility(View.GONE);
            }
        } else {
            // Codes other than OK go to handleResponse, carrying the result_message that
            // requestDetail stored.
            handleResponse(response);
        }
        // Runs after both branches, so the page returns to the top once the lists have been
        // filled.
        scrollToTop();
    }

    /**
     * Asks for confirmation in a two-button dialog. Only the positive button parses the link and
     * hands it to whichever app handles ACTION_VIEW for that URI; the negative button just
     * dismisses the dialog.
     */
    private void openLink(final String linkUrl) {
        TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(this);
        builder.setTitle("温馨提示");
        builder.setMessage("是否在浏览器中打开此链接？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Uri uri = Uri.parse(linkUrl);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * contractInfo is split on commas and needs at least two parts: "A,B" shows A as the contract
     * label and "  B" as the original contract label. With flag 3 both labels can be tapped. Any
     * other flag greys out and disables the contract label, so only the original contract can be
     * opened.
     */
    private void setContractInfo(int contractFlag, String contractInfo, final String contractUrl, final String originContractUrl) {
        String[] contractInfoArr = contractInfo.split(",");
        contractDescText.setText(contractInfoArr[0]);
        originContractDescText.setText("  " + contractInfoArr[1]);
        if (contractFlag != 3) {
            contractDescText.setTextColor(AppUtils.COLOR_SHADOW);
            contractDescText.setEnabled(false);
            originContractDescText.setTextColor(AppUtils.COLOR_DARK_GREEN);
            originContractDescText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the file is not ready, a tap shows a toast and starts a download. A later
                    // tap, after the thread has set the flag, opens the stored file. Each tap
                    // before then starts the download again.
                    if (originPdfReady) {
                        // buildPdfIntent wraps the local path. startActivity throws
                        // ActivityNotFoundException when no installed app handles the intent,
                        // which leads to a dialog offering a store page for a PDF reader.
                        Intent intent = StringUtils.buildPdfIntent(originPdfPath);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(MyDebtInformationActivity.this);
                            builder.setMessage("请下载Adobe Reader查看");
                            builder.setTitle("温馨提示");
                            builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // Opens the store listing through a market URI.
                                    intent.setData(Uri.parse("market://details?id=com.adobe.reader"));
                                    startActivity(intent);

                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });

                            builder.create().show();
                        }
                    } else {
                        Toast.makeText(MyDebtInformationActivity.this, "合同下载中，请稍后点击查看", Toast.LENGTH_SHORT).show();
                        downloadOriginDebtPdf(originContractUrl);
                    }
                }
            });
        } else {
            contractDescText.setTextColor(AppUtils.COLOR_DARK_GREEN);
            contractDescText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same tap flow as for the original contract, but using pdfPath, pdfReady and
                    // downloadDebtPdf for the current contract.
                    if (pdfReady) {
                        Intent intent = StringUtils.buildPdfIntent(pdfPath);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(MyDebtInformationActivity.this);
                            builder.setMessage("请下载Adobe Reader查看");
                            builder.setTitle("温馨提示");
                            builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=com.adobe.reader"));
                                    startActivity(intent);

                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });

                            builder.create().show();
                        }
                    } else {
                        Toast.makeText(MyDebtInformationActivity.this, "合同下载中，请稍后点击查看", Toast.LENGTH_SHORT).show();
                        // Downloads the current contract, not the original one.
                        downloadDebtPdf(contractUrl);
                    }

                }
            });

            // Under flag 3 the original contract label gets the same handler as in the other
            // branch.
            originContractDescText.setTextColor(AppUtils.COLOR_DARK_GREEN);
            originContractDescText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (originPdfReady) {
                        Intent intent = StringUtils.buildPdfIntent(originPdfPath);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(MyDebtInformationActivity.this);
                            builder.setMessage("请下载Adobe Reader查看");
                            builder.setTitle("温馨提示");
                            builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=com.adobe.reader"));
                                    startActivity(intent);

                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });

                            builder.create().show();
                        }
                    } else {
                        Toast.makeText(MyDebtInformationActivity.this, "合同下载中，请稍后点击查看", Toast.LENGTH_SHORT).show();
                        downloadOriginDebtPdf(originContractUrl);
                    }
                }
            });
        }
    }

    /**
     * Appends the token and app version as query parameters, so url must not carry a query of its
     * own: ".../c.pdf" becomes ".../c.pdf?token=T&v=V". The download runs on a new thread and the
     * file is saved under the name debt.pdf.
     */
    private void downloadDebtPdf(String url) {
        final String downloadUrl = url
                + "?token=" + AppUtils.token
                + "&v=" + AppUtils.versionName;

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    File file = AppUtils.downloadFile(downloadUrl, "debt.pdf");
                    // The path is written before the flag. Once a click handler reads pdfReady as
                    // true, the order of the volatile writes ensures it also sees pdfPath.
                    pdfPath = file.getAbsolutePath();
                    pdfReady = true;

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Same as downloadDebtPdf, but it saves to origindebt.pdf and publishes through originPdfPath
     * and originPdfReady, which the original contract label reads.
     */
    private void downloadOriginDebtPdf(String url) {
        final String downloadUrl = url
                + "?token=" + AppUtils.token
                + "&v=" + AppUtils.versionName;

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    File file = AppUtils.downloadFile(downloadUrl, "origindebt.pdf");
                    originPdfPath = file.getAbsolutePath();
                    originPdfReady = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Maps debt_button_status to the bottom bar. 4 hides the bar. 1 shows one orange button that
     * opens the transfer screen. 2 and 5 show a pair that opens the transfer detail or the cancel
     * screen and differ only in the left label. 3 shows a green button with no action. Any other
     * value changes nothing.
     */
    private void setButtonState(int status) {
        switch (status) {
            case 4:
                // Status 4 hides the whole bar, with the single button and the pair alike.
                buttonLayout.setVisibility(View.GONE);
                break;
            case 1:
                buttonLayout.setVisibility(View.VISIBLE);
                mainButton.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the space of the hidden buttons in the
                // RelativeLayout.
                leftButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
                mainButton.setText("项目出让");
                mainButton.setBackgroundResource(R.drawable.button_bolder_orange);
                mainButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the transfer screen for this investment.
                        jumpToPage(0);
                    }
                });
                break;
            case 2:
                buttonLayout.setVisibility(View.VISIBLE);
                mainButton.setVisibility(View.INVISIBLE);
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
                leftButton.setText("出让中，查看详情");
                rightButton.setText("撤单");
                leftButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpToPage(1);
                    }
                });
                rightButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpToPage(2);
                    }
                });
                break;
            case 3:
                buttonLayout.setVisibility(View.VISIBLE);
                mainButton.setVisibility(View.VISIBLE);
                leftButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
                mainButton.setText("出让成功");
                mainButton.setBackgroundResource(R.drawable.button_bolder_green);
                // The listener must be cleared because the same view may still carry the status 1
                // listener from an earlier reload.
                mainButton.setOnClickListener(null);
                break;
            case 5:
                buttonLayout.setVisibility(View.VISIBLE);
                mainButton.setVisibility(View.INVISIBLE);
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
                leftButton.setText("审核中，查看详情");
                rightButton.setText("撤单");
                leftButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpToPage(1);
                    }
                });
                rightButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpToPage(2);
                    }
                });
                break;

            default:
                break;
        }
    }
    /**
     * Flag 0 opens the transfer screen, 1 the transfer detail for debtId and 2 the cancel screen;
     * other values do nothing. invest_id is passed on as a String, although this activity receives
     * it as an int.
     */
    private void jumpToPage(int flag) {
        Intent intent;
        Bundle bundle;
        switch (flag) {
            case 0: // 项目出让
                intent = new Intent(MyDebtInformationActivity.this,DebtMyprojectActivity.class);
                bundle = new Bundle();
                bundle.putString("invest_id", String.valueOf(investId));
                // project_type is always sent as 1 here, not the projectType read from the
                // response.
                bundle.putInt("project_type", 1);
                // The key is spelled sourse, and the cancel screen below gets the same key;
                // receivers must read it with this spelling.
                bundle.putString("sourse","debt");
                intent.putExtras(bundle);
                MyDebtInformationActivity.this.startActivity(intent);
                break;
            case 1: // 转让信息页
                intent = new Intent(MyDebtInformationActivity.this, DebtsInformationActivity.class);
                bundle = new Bundle();
                // Uses debtId from the latest response, which is 0 if that response lacked
                // debt_id.
                bundle.putInt("id", debtId);
                intent.putExtras(bundle);
                MyDebtInformationActivity.this.startActivity(intent);
                break;
            case 2: // 取消债权页
                intent = new Intent(MyDebtInformationActivity.this, CancelMyDebtActivity.class);
                bundle = new Bundle();
                bundle.putString("invest_id", String.valueOf(investId));
                bundle.putString("sourse","debt");
                intent.putExtras(bundle);
                MyDebtInformationActivity.this.startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Binds the shared title bar inside the layout's title view, so it needs setContentView from
     * initView first. Back finishes this screen. Home starts IndexActivity with index 4 and
     * FLAG_ACTIVITY_CLEAR_TOP, which, when IndexActivity is already in the task, removes the
     * activities above it, this one included.
     */
    private void initTitleBar() {
	    titleLayout = (RelativeLayout)findViewById(R.id.act_mydebt_information_title);
        titleText = (TextView) titleLayout.findViewById(R.id.title_tv);
        titleBackButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
        titleHomeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
        titleText.setText("出让详情");
        titleBackButton.setVisibility(View.VISIBLE);
        titleHomeButton.setVisibility(View.VISIBLE);
        titleHomeButton.setBackgroundResource(R.mipmap.login);
        titleBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MyDebtInformationActivity.this.finish();
            }
        });
        titleHomeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

				Intent intent = new Intent(MyDebtInformationActivity.this, IndexActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 4);
				intent.putExtras(bundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MyDebtInformationActivity.this.startActivity(intent);

            }
        });
    }

    /**
     * smoothScrollTo animates the scroll. It is called on create, on resume and after each render.
     */
    private void scrollToTop() {
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Runs after onCreate and on every return to the screen, so the detail is fetched again each
     * time and every section is rebuilt from the new response. The analytics agent's resume call
     * pairs with its pause call in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        scrollToTop();
        requestDetail();
        MobclickAgent.onResume(MyDebtInformationActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(MyDebtInformationActivity.this);
    }

    /**
     * Holds one repayment row as strings from the server. status is a code from "0" to "4" that
     * RepayAdapter maps to an icon or a label, and an empty normalPaymentDetail selects the short
     * row layout.
     */
    class RepayItem {
        private String time, income, capital, status, normalPaymentDetail, overdueDetail;

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }


        public String getIncome() {
            return income;
        }

        public void setIncome(String income) {
            this.income = income;
        }

        public String getCapital() {
            return capital;
        }

        public void setCapital(String capital) {
            this.capital = capital;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getNormalPaymentDetail() {
            return normalPaymentDetail;
        }

        public void setNormalPaymentDetail(String normalPaymentDetail) {
            this.normalPaymentDetail = normalPaymentDetail;
        }

        public String getOverdueDetail() {
            return overdueDetail;
        }

        public void setOverdueDetail(String overdueDetail) {
            this.overdueDetail = overdueDetail;
        }


    }

    /**
     * Lists repayment rows below a header row at position 0, so the data for position p is
     * items.get(p - 1). There are two row layouts: the short one serves the header and rows
     * without payment detail, and the tall one serves rows that have detail.
     */
    class RepayAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private List<RepayItem> items;

        /**
         * View type values must stay within 0 to getViewTypeCount() - 1, as ListView requires when
         * it recycles views by type.
         */
        private final int typeTitle = 0;
        private final int typeItem = 1;

        public RepayAdapter(Context context, List<RepayItem> items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            // One extra row for the header, so an empty list still yields one row: the header.
            return items.size() + 1;
        }

        @Override
        public int getViewTypeCount() {
            // Two layouts, one for typeTitle and one for typeItem.
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Example with items A (empty detail) and B (detail "x"): position 0 is the header as
         * typeTitle, position 1 is A as typeTitle, and position 2 is B as typeItem.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return typeTitle;
            }
            // Data rows are shifted by one because of the header, and an empty detail picks the
            // short layout.
            if (StringUtils.isEmpty(items.get(position - 1).getNormalPaymentDetail())) {
                return typeTitle;
            }

            return typeItem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This holder is only used to fill a newly inflated view, and is then read back from
            // the tag. ListView hands back recycled views of the same type, so the tagged holder
            // matches the layout chosen for this type.
            RepayViewHolder viewHolder = new RepayViewHolder();
            int type = getItemViewType(position);
            if (convertView == null) {
                switch (type) {
                    case typeTitle:
                        convertView = inflater.inflate(R.layout.item_4bisection_layout, null);
                        viewHolder.timeView = (TextView) convertView.findViewById(R.id.item_4bisection1);
                        viewHolder.incomeView = (TextView) convertView.findViewById(R.id.item_4bisection2);
                        viewHolder.capitalView = (TextView) convertView.findViewById(R.id.item_4bisection3);
                        viewHolder.statusView = (TextView) convertView.findViewById(R.id.item_4bisection4);
                        viewHolder.imageView = (ImageView) convertView.findViewById(R.id.item_4bisection_image);
                        convertView.setTag(viewHolder);
                        break;
                    case typeItem:
                        convertView = inflater.inflate(R.layout.item_4bisection_high_layout, null);
                        viewHolder.timeView = (TextView) convertView.findViewById(R.id.item_4bisection1);
                        viewHolder.incomeView = (TextView) convertView.findViewById(R.id.item_4bisection2);
                        viewHolder.capitalView = (TextView) convertView.findViewById(R.id.item_4bisection3);
                        viewHolder.statusView = (TextView) convertView.findViewById(R.id.item_4bisection4);
                        viewHolder.imageView = (ImageView) convertView.findViewById(R.id.item_4bisection_image);
                        viewHolder.normalPaymentDetailView = (TextView) convertView.findViewById(R.id.item_4bisection_normal_payment_detail);
                        convertView.setTag(viewHolder);
                        break;
                    default:
                        break;
                }
            }
            viewHolder = (RepayViewHolder) convertView.getTag();
            switch (type) {
                case typeTitle:
                    // Header row: it resets the visibility of the icon and the status text,
                    // because a recycled short row may have shown an icon.
                    if (position == 0) {
                        viewHolder.timeView.setText("还款日期");
                        viewHolder.incomeView.setText("还款利息");
                        viewHolder.capitalView.setText("还款本金");
                        viewHolder.imageView.setVisibility(View.GONE);
                        viewHolder.statusView.setVisibility(View.VISIBLE);
                        viewHolder.statusView.setText("还款状态");
                        viewHolder.statusView.setTextColor(getResources().getColor(R.color.black80));
                    } else {
                        // Data row in the short layout; it fills the same columns as the tall
                        // layout but has no detail line.
                        viewHolder.timeView.setText(items.get(position - 1).getTime());
                        viewHolder.incomeView.setText(items.get(position - 1).getIncome());
                        viewHolder.capitalView.setText(items.get(position - 1).getCapital());
                        // Status codes: "0" and "1" show the no and yes icons, "2" shows a void
                        // label, "3" an overdue label in red and "4" an extension label in green.
                        if (items.get(position - 1).getStatus().equals("0")) {
                            viewHolder.imageView.setVisibility(View.VISIBLE);
                            viewHolder.statusView.setVisibility(View.GONE);
                            viewHolder.imageView.setImageResource(R.mipmap.item_transfer_information_table_no);
                        } else if (items.get(position - 1).getStatus().equals("1")) {
                            viewHolder.imageView.setVisibility(View.VISIBLE);
                            viewHolder.statusView.setVisibility(View.GONE);
                            viewHolder.imageView.setImageResource(R.mipmap.item_transfer_information_table_yes);
                        } else if (items.get(position - 1).getStatus().equals("2")) {
                            viewHolder.imageView.setVisibility(View.GONE);
                            viewHolder.statusView.setVisibility(View.VISIBLE);
                            viewHolder.statusView.setText("作废");
                            viewHolder.statusView.setTextColor(getResources().getColor(R.color.black80));
                        } else if (items.get(position - 1).getStatus().equals("3")) {
                            viewHolder.imageView.setVisibility(View.GONE);
                            viewHolder.statusView.setVisibility(View.VISIBLE);
                            viewHolder.statusView.setText("逾期处理");
                            viewHolder.statusView.setTextColor(getResources().getColor(R.color.warning_red));
                        } else if (items.get(position - 1).getStatus().equals("4")) {
                            viewHolder.imageView.setVisibility(View.GONE);
                            viewHolder.statusView.setVisibility(View.VISIBLE);
                            viewHolder.statusView.setText("展期中");
                            viewHolder.statusView.setTextColor(getResources().getColor(R.color.progress_green));
                        }
                    }
                    break;
                case typeItem:
                    viewHolder.timeView.setText(items.get(position - 1).getTime());
                    viewHolder.incomeView.setText(items.get(position - 1).getIncome());
                    viewHolder.capitalView.setText(items.get(position - 1).getCapital());
                    if (items.get(position - 1).getStatus().equals("0")) {
                        viewHolder.imageView.setVisibility(View.VISIBLE);
                        viewHolder.statusView.setVisibility(View.GONE);
                        viewHolder.imageView.setImageResource(R.mipmap.item_transfer_information_table_no);
                    } else if (items.get(position - 1).getStatus().equals("1")) {
                        viewHolder.imageView.setVisibility(View.VISIBLE);
                        viewHolder.statusView.setVisibility(View.GONE);
                        viewHolder.imageView.setImageResource(R.mipmap.item_transfer_information_table_yes);
                    } else if (items.get(position - 1).getStatus().equals("2")) {
                        viewHolder.imageView.setVisibility(View.GONE);
                        viewHolder.statusView.setVisibility(View.VISIBLE);
                        viewHolder.statusView.setText("作废");
                        viewHolder.statusView.setTextColor(getResources().getColor(R.color.black80));
                    } else if (items.get(position - 1).getStatus().equals("3")) {
                        viewHolder.imageView.setVisibility(View.GONE);
                        viewHolder.statusView.setVisibility(View.VISIBLE);
                        viewHolder.statusView.setText("逾期处理");
                        viewHolder.statusView.setTextColor(getResources().getColor(R.color.warning_red));
                    } else if (items.get(position - 1).getStatus().equals("4")) {
                        viewHolder.imageView.setVisibility(View.GONE);
                        viewHolder.statusView.setVisibility(View.VISIBLE);
                        viewHolder.statusView.setText("展期中");
                        viewHolder.statusView.setTextColor(getResources().getColor(R.color.progress_green));
                    }
                    // Only the tall layout binds normalPaymentDetailView; with the short layout
                    // that field stays null.
                    viewHolder.normalPaymentDetailView.setText(items.get(position - 1).getNormalPaymentDetail());
                    break;
                default:
                    break;
            }

            return convertView;
        }

        public final class RepayViewHolder {
            public TextView timeView;
            public TextView incomeView;
            public TextView capitalView;
            public TextView statusView;
            public TextView normalPaymentDetailView;
            public ImageView imageView;
            public View rootView;
        }
    }

    /**
     * Lists transfer records below a header row at position 0, in three columns: date, amount and
     * remaining amount, read from items at position - 1. The viewHolder field is shared scratch
     * that each getView call reassigns.
     */
    class DebtAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private List<Profile> items;
        DebtViewHolder viewHolder = null;

        public DebtAdapter(Context context, List<Profile> items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * The position includes the header row, so the entry is read at position - 1.
         */
        public String getDebtId(int position) {
            return items.get(position - 1).getId();
        }

        @Override
        public int getCount() {
            // The header plus one row per transfer record; an empty list still shows the header.
            return items.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a view and tags a holder only when there is no view to reuse; recycled
            // views reuse the holder in their tag.
            if (convertView == null) {
                viewHolder = new DebtViewHolder();
                convertView = inflater.inflate(R.layout.item_3bisection_layout, null);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.item_3bisection1);
                viewHolder.amountView = (TextView) convertView.findViewById(R.id.item_3bisection2);
                viewHolder.remainView = (TextView) convertView.findViewById(R.id.item_3bisection3);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DebtViewHolder) convertView.getTag();
            }
            // Position 0 writes the column titles. All three texts are set in either branch, so
            // whatever a recycled view showed before is overwritten.
            if (position == 0) {
                viewHolder.dateView.setText("出让日期");
                viewHolder.amountView.setText("出让金额");
                viewHolder.remainView.setText("剩余金额");
            } else {
                viewHolder.dateView.setText(items.get(position - 1).getCreateTime());
                viewHolder.amountView.setText(items.get(position - 1).getInvestAmount());
                viewHolder.remainView.setText(items.get(position - 1).getRemainAmount());
            }

            return convertView;
        }

        public final class DebtViewHolder {
            public TextView dateView;
            public TextView amountView;
            public TextView remainView;
        }
    }

    /**
     * One overdue row as received: the until date, interest, capital and total strings.
     */
    class OverdueItem {

        private String untilDate, interest, capital, total;

        public String getUntilDate() {
            return untilDate;
        }

        public void setUntilDate(String untilDate) {
            this.untilDate = untilDate;
        }

        public String getInterest() {
            return interest;
        }

        public void setInterest(String interest) {
            this.interest = interest;
        }

        public String getCapital() {
            return capital;
        }

        public void setCapital(String capital) {
            this.capital = capital;
        }

        public String getTotal() {
            return total;
        }

        public void setTotal(String total) {
            this.total = total;
        }
    }

    /**
     * Overdue rows with no header, so the count equals the list size and each position maps
     * straight to items. It reuses the four-column layout of the repayment table and puts the
     * total in the fourth column.
     */
    class OverdueAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private List<OverdueItem> items;
        OverdueViewHolder viewHolder = null;

        public OverdueAdapter(Context context, List<OverdueItem> items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                viewHolder = new OverdueViewHolder();
                convertView = inflater.inflate(R.layout.item_4bisection_layout, null);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.item_4bisection1);
                viewHolder.interestView = (TextView) convertView.findViewById(R.id.item_4bisection2);
                viewHolder.capitalView = (TextView) convertView.findViewById(R.id.item_4bisection3);
                viewHolder.totalView = (TextView) convertView.findViewById(R.id.item_4bisection4);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (OverdueViewHolder) convertView.getTag();
            }
            // The position is used as it is, since this list has no header row.
            viewHolder.dateView.setText(items.get(position).getUntilDate());
            viewHolder.interestView.setText(items.get(position).getInterest());
            viewHolder.capitalView.setText(items.get(position).getCapital());
            viewHolder.totalView.setText(items.get(position).getTotal());

            return convertView;
        }

        public final class OverdueViewHolder {
            public TextView dateView;
            public TextView interestView;
            public TextView capitalView;
            public TextView totalView;
        }
    }

    /**
     * One expected payment row as received: the date, interest, capital and penalty strings.
     */
    class PaymentItem {

        private String date, interest, capital, penalty;

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getInterest() {
            return interest;
        }

        public void setInterest(String interest) {
            this.interest = interest;
        }

        public String getCapital() {
            return capital;
        }

        public void setCapital(String capital) {
            this.capital = capital;
        }

        public String getPenalty() {
            return penalty;
        }

        public void setPenalty(String penalty) {
            this.penalty = penalty;
        }
    }

    /**
     * Expected payment rows, built like OverdueAdapter: there is no header row, each position maps
     * directly to items, and the penalty goes in the fourth column.
     */
    class PaymentAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private List<PaymentItem> items;
        PaymentViewHolder viewHolder = null;

        public PaymentAdapter(Context context, List<PaymentItem> items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                viewHolder = new PaymentViewHolder();
                convertView = inflater.inflate(R.layout.item_4bisection_layout, null);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.item_4bisection1);
                viewHolder.interestView = (TextView) convertView.findViewById(R.id.item_4bisection2);
                viewHolder.capitalView = (TextView) convertView.findViewById(R.id.item_4bisection3);
                viewHolder.penaltyView = (TextView) convertView.findViewById(R.id.item_4bisection4);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PaymentViewHolder) convertView.getTag();
            }
            viewHolder.dateView.setText(items.get(position).getDate());
            viewHolder.interestView.setText(items.get(position).getInterest());
            viewHolder.capitalView.setText(items.get(position).getCapital());
            viewHolder.penaltyView.setText(items.get(position).getPenalty());

            return convertView;
        }

        public final class PaymentViewHolder {
            public TextView dateView;
            public TextView interestView;
            public TextView capitalView;
            public TextView penaltyView;
        }
    }
}
