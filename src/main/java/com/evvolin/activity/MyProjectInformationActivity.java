/*
 * Shows the details of one investment: it reads invest_id from the launching intent, fetches the
 * project detail on a background thread and posts the parsed ApiResponse to a main-thread Handler
 * that fills the screen. showProjectDetail sets the text fields, then builds adapters for the
 * repayment plan, the transfer records, the newest transfer's repayment plan and the overdue and
 * payment tables, and finally sets the transfer button bar from debt_button_status. Contract links
 * download PDFs on worker threads, which publish a file path and a ready flag through volatile
 * fields that later taps read to open the file. Buttons and links start other screens using ids
 * kept from the latest response.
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

public class MyProjectInformationActivity extends BaseActivity {
	private RelativeLayout titleBar;// 标题栏
	private ImageButton titleBackButton;
	private ImageButton titleHomeButton;
	private TextView titleTv;
	/**
	 * Tag for the result_code log line written in fetchDetail.
	 */
	private String logTag = "MyProjectInformationActivity";

	/**
	 * Renders the project_notice HTML from the response. It is left as it was when that field is
	 * empty.
	 */
	private WebView webView;
	private ScrollView scrollView;
	private TextView projectNameTv;
	private TextView projectRateTv;
	private TextView projectDurationTv;
	private TextView projectAmountTv;
	private TextView projectRepayDayTv;
	private TextView investResultTv;
	private TextView investRealNameTv;
	private TextView investIdTypeTv;
	private TextView investIdCodeTv;
	private TextView investTimeTv;
	private TextView investAmountTv;
	private TextView investAmountInfoTv;
	private TextView projectPaymentOptTv;
	private TextView investExchangeAmountTv;
	private TextView investNoExchangeAmountTv;
	private TextView contractDescTv;
	private TextView piContractUrlTv;
	private TextView investExpectIncomeTv;
	private TextView investExpectCountTv;
	private TextView debtExchangePeriodTv;
	private TextView debtWarmTipTv;
	private TextView debtRuleTv;
	private LinearLayout certifyUrlLl;
	private TextView certifyUrlTv;

	/**
	 * Repayment plan of the investment itself, filled from repay_list. repayItem is only a loop
	 * temporary that is reused while repayItems is built.
	 */
	private ListViewForScrollView repayListView;
	private RepayAdapter repayAdapter;
	private RepayItem repayItem;
	private ArrayList<RepayItem> repayItems;

	/**
	 * Transfer records table. Its section is shown only when debt_list is a non-empty array, and
	 * it is rebuilt on every successful response.
	 */
	private ListViewForScrollView debtListView;
	private ArrayList<Profile> debtItems;
	private Profile debtItem;
	private DebtAdapter debtAdapter;

	private LinearLayout investLl;
	private LinearLayout incomeLl;
	private LinearLayout debtLl;
	private LinearLayout debtRecordLl;
	private LinearLayout overdueLl;
	private LinearLayout paymentLl;
	private LinearLayout ofcLl;
	private LinearLayout bonusAndCardLl;

	private RelativeLayout tvBtnRl;
	private TextView tvBtnTv;
	private TextView tvBtnLeftTv;
	private TextView tvBtnRightTv;

	/**
	 * Income, remaining amount and repayment plan taken from the last entry of debt_list, so they
	 * describe the newest transfer record rather than the whole investment.
	 */
	private TextView investExpectIncomeNewTv;
	private TextView investRemainAmountNewTv;
	private ListViewForScrollView repayNewListView;
	private RepayAdapter repayNewAdapter;
	private RepayItem repayNewItem;
	private ArrayList<RepayItem> repayNewItems;
	
	/**
	 * Overdue and payment sections. Each is shown whenever its list key holds a JSON array, even
	 * an empty one, and hidden otherwise.
	 */
	private TextView overdueTitleTv;
	private TextView paymentTitleTv;
	private ListViewForScrollView overdueListView;
	private ListViewForScrollView paymentListView;
	private TextView overdueTotalTv;
	private TextView paymentTotalTv;
	private OverdueAdapter overdueAdapter;
	private OverdueItem overdueItem;
	private ArrayList<OverdueItem> overdueItems;
	private PaymentAdapter paymentAdapter;
	private PaymentItem paymentItem;
	private ArrayList<PaymentItem> paymentItems;

	/**
	 * At most one of these two views ends up visible. renewalInfoNewTv is used when transfer
	 * records exist and renewalInfoTv when they don't, and the other one is hidden.
	 */
	private TextView renewalInfoTv;
	private TextView renewalInfoNewTv;

	/**
	 * Created in loadData on the main thread. fetchDetail posts to it from a worker thread, so
	 * loadData has to run before any fetchDetail call.
	 */
	private Handler messageHandler;

	/**
	 * Written by the download thread and read by the click listener on the main thread. volatile
	 * makes the worker's writes visible to the UI thread. investPdfDownloading keeps repeated taps
	 * from starting parallel downloads.
	 */
	private volatile Boolean investPdfReady = false;
	private volatile String investPdfPath;
	private volatile boolean investPdfDownloading = false;

	// 出让按钮状态值
	private int debtButtonStatus;

	// 普惠合同信息
	private volatile Boolean piPdfReady = false;
	/**
	 * Counterpart for the second contract link. It pairs with piPdfReady in the same way that
	 * investPdfPath pairs with investPdfReady.
	 */
	private volatile String piPdfPath;

	// invest id
	private String investId;
	/**
	 * Set by showProjectDetail with optInt, so a missing project_type reads as 0. The same holds
	 * for debtId below, which handleButtonAction passes to the debt details screen.
	 */
	private int projectType;

	// debt id
	private int debtId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getExtras() must return a Bundle holding invest_id. The id is sent with every fetch and
		// forwarded to the transfer and cancel screens.
		investId = this.getIntent().getExtras().getString("invest_id");

		// initView sets the content view and looks up every view. It has to run before
		// initTitleBar and loadData, which both use those views.
		initView(); // initial variables
		initTitleBar();

		// loadData creates the handler and starts the first fetch. Android then calls onResume,
		// which fetches again, so on first launch two requests run and each response refills the
		// views.
		loadData();
		refreshView();
	}

	/**
	 * setContentView has to come first, because findViewById returns views only from the inflated
	 * layout. checkNetwork is inherited from the base activity.
	 */
	private void initView() {
		setContentView(R.layout.act_myproject_information_layout);

		checkNetwork();

		webView = (WebView) findViewById(R.id.act_myproject_information_webview);
		scrollView = (ScrollView) findViewById(R.id.act_myproject_information_sv);
		projectNameTv = (TextView) findViewById(R.id.act_myproject_information_project_name);
		projectRateTv = (TextView) findViewById(R.id.act_myproject_information_project_rate);
		projectDurationTv = (TextView) findViewById(R.id.act_myproject_information_project_duration);
		projectAmountTv = (TextView) findViewById(R.id.act_myproject_information_project_amount);
		projectPaymentOptTv = (TextView) findViewById(R.id.act_myproject_information_project_payment_opt);
		projectRepayDayTv = (TextView) findViewById(R.id.act_myproject_information_project_repay_day);
		investResultTv = (TextView) findViewById(R.id.act_myproject_information_invest_result);
		investRealNameTv = (TextView) findViewById(R.id.act_myproject_information_invest_real_name);
		investIdTypeTv = (TextView) findViewById(R.id.act_myproject_information_invest_id_type);
		investIdCodeTv = (TextView) findViewById(R.id.act_myproject_information_invest_id_code);
		investTimeTv = (TextView) findViewById(R.id.act_myproject_information_invest_time);
		investAmountTv = (TextView) findViewById(R.id.act_myproject_information_invest_amount);
		investAmountInfoTv = (TextView) findViewById(R.id.act_myproject_information_invest_amount_info);

		bonusAndCardLl = (LinearLayout) findViewById(R.id.act_myproject_information_bonusandcard_ll);

		investExchangeAmountTv = (TextView) findViewById(R.id.act_myproject_information_invest_exchange_amount);
		investNoExchangeAmountTv = (TextView) findViewById(R.id.act_myproject_information_invest_no_exchange_amount);
		contractDescTv = (TextView) findViewById(R.id.act_myproject_information_invest_contract_desc);
		piContractUrlTv = (TextView) findViewById(R.id.act_myproject_information_invest_pi_contract_url);
		investExpectIncomeTv = (TextView) findViewById(R.id.act_myproject_information_invest_expect_income);
		investExpectCountTv = (TextView) findViewById(R.id.act_myproject_information_invest_expect_count);
		debtExchangePeriodTv = (TextView) findViewById(R.id.act_myproject_information_debt_exchange_period);
		debtWarmTipTv = (TextView) findViewById(R.id.act_myproject_information_debt_warm_tip);
		debtRuleTv = (TextView) findViewById(R.id.act_myproject_information_debt_rule);

		tvBtnRl = (RelativeLayout) findViewById(R.id.act_myproject_information_tvbtn_rl);
		tvBtnTv = (TextView) findViewById(R.id.act_myproject_information_tvbtn);
		tvBtnLeftTv = (TextView) findViewById(R.id.act_myproject_information_tvbtn_left);
		tvBtnRightTv = (TextView) findViewById(R.id.act_myproject_information_tvbtn_right);

		repayListView = (ListViewForScrollView) findViewById(R.id.act_myproject_information_lv1);
		debtListView = (ListViewForScrollView) findViewById(R.id.act_myproject_information_debt_success_lv);

		investExpectIncomeNewTv = (TextView) findViewById(R.id.act_myproject_information_invest_expect_income_new);
		investRemainAmountNewTv = (TextView) findViewById(R.id.act_myproject_information_invest_remain_amount_new);
		repayNewListView = (ListViewForScrollView) findViewById(R.id.act_myproject_information_lv1_new);

		overdueListView = (ListViewForScrollView) findViewById(R.id.act_myproject_information_overdue);
		overdueTitleTv = (TextView) findViewById(R.id.act_myproject_information_overdue_title);
		overdueTotalTv = (TextView) findViewById(R.id.act_myproject_information_overdue_total);

		paymentListView = (ListViewForScrollView) findViewById(R.id.act_myproject_information_payment);
		paymentTitleTv = (TextView) findViewById(R.id.act_myproject_information_payment_title);
		paymentTotalTv = (TextView) findViewById(R.id.act_myproject_information_payment_total);

		renewalInfoTv = (TextView) findViewById(R.id.act_myproject_information_renewal_info);
		renewalInfoNewTv = (TextView) findViewById(R.id.act_myproject_information_renewal_info_new);

		investLl = (LinearLayout) findViewById(R.id.act_myproject_information_invest_ll);
		incomeLl = (LinearLayout) findViewById(R.id.act_myproject_information_income_ll);
		debtLl = (LinearLayout) findViewById(R.id.act_myproject_information_debt_ll);
		debtRecordLl = (LinearLayout) findViewById(R.id.act_myproject_information_debtrecord_ll);
		overdueLl = (LinearLayout) findViewById(R.id.act_myproject_information_overdue_ll);
		paymentLl = (LinearLayout) findViewById(R.id.act_myproject_information_payment_ll);
		ofcLl = (LinearLayout) findViewById(R.id.act_myproject_information_ofc_ll);

		certifyUrlLl = (LinearLayout) findViewById(R.id.act_myproject_information_certify_url_ll);
		certifyUrlTv = (TextView) findViewById(R.id.act_myproject_information_certify_url);
	}

	private void loadData() {
		// A Handler built without a Looper argument binds to the calling thread's looper. That is
		// the main thread here, so handleMessage may touch views.
		messageHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				try {
					// fetchDetail is the only sender, and it sets an ApiResponse as msg.obj on
					// every message it sends.
					showProjectDetail((ApiResponse) msg.obj);

					hideLoading();
				} catch (JSONException e) {
					// hideLoading runs on both paths, so the spinner ends even when a required key
					// is missing and parsing stops partway. Views already filled before the
					// exception keep their new values.
					hideLoading();
					e.printStackTrace();
				}
			}
		};

		fetchDetail();
	}

	private void fetchDetail() {
		// The spinner starts here on the main thread. It is hidden by the handler after parsing,
		// or by the catch blocks below when the request or JSON fails.
		showLoading();

		// Copies investId into a final local so the Runnable can capture it. The network call runs
		// off the main thread, because Android rejects network access on the UI thread.
		final String id = investId;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String resultData = InvestApi.fetchProjectDetail(id);

					JSONObject resultJSONObject = new JSONObject(resultData);
					// optInt is used for logging so that the log line itself never throws. The
					// getInt calls below throw JSONException when result_code is missing, and that
					// lands in the catch.
					Log.e(logTag, "result_code: " + resultJSONObject.optInt("result_code"));

					ApiResponse apiResponse;
					Message message = new Message();

					// On STATUS_OK the payload is the result_object JSON object. Any other code
					// carries a result_message string instead. For example, a body with a non-OK
					// code and a message becomes ApiResponse(code, message), which
					// showProjectDetail passes on to handleResponse.
					if (resultJSONObject.getInt("result_code") == AppUtils.STATUS_OK)
						apiResponse = new ApiResponse(
								resultJSONObject.getInt("result_code"),
								resultJSONObject.getJSONObject("result_object"));
					else
						apiResponse = new ApiResponse(
								resultJSONObject.getInt("result_code"),
								resultJSONObject.getString("result_message"));
					message.obj = apiResponse;

					// Hands the response to the main thread. The views must not be touched from
					// this worker thread.
					messageHandler.sendMessage(message);
				} catch (IOException e) {
					// On a network or JSON failure no message is sent, so the views keep whatever
					// the previous response put there.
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
	 * Most keys are read with getString or getInt, which throw JSONException when the key is
	 * absent. That stops the fill midway, so later sections such as the lists and buttons keep
	 * their earlier state. Keys read with optString, optInt or optJSONArray are optional and fall
	 * back to "", 0 or null.
	 */
	private void showProjectDetail(ApiResponse apiResponse)
			throws JSONException {
		if (apiResponse.getCode() == AppUtils.STATUS_OK) {
			if (!StringUtils.isEmpty(apiResponse.getData().getString(
					"project_notice"))) {
				StringBuilder html = new StringBuilder();
				try {
					html.append(apiResponse.getData().getString(
							"project_notice"));

					// A null base URL means the notice HTML is loaded as plain data with no page
					// address for relative links to resolve against.
					webView.loadDataWithBaseURL(null, html.toString(),
							"text/html", "utf-8", null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// certifyUrl is final so the click listener captures this response's value. When it is
			// empty the row is hidden; otherwise a tap asks for confirmation before the link is
			// opened.
			final String certifyUrl = apiResponse.getData().getString(
					"certify_url");
			if (StringUtils.isEmpty(certifyUrl))
				certifyUrlLl.setVisibility(View.GONE);
			else {
				certifyUrlLl.setVisibility(View.VISIBLE);
				certifyUrlTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 打开浏览器
						openLinkDialog(certifyUrl);
					}
				});
			}

			projectNameTv.setText(apiResponse.getData().getString(
					"project_name"));
			projectRateTv.setText(apiResponse.getData().getString(
					"project_rate"));
			projectDurationTv.setText(apiResponse.getData().getString(
					"project_duration"));
			projectAmountTv.setText(apiResponse.getData().getString(
					"project_amount"));
			projectPaymentOptTv.setText(apiResponse.getData().getString(
					"project_payment_opt"));
			projectRepayDayTv.setText(apiResponse.getData().getString(
					"project_repay_day"));

			investResultTv.setText("状态：" + apiResponse.getData().getString("invest_result"));
			investRealNameTv.setText(apiResponse.getData().getString(
					"invest_real_name"));
			// The ID type text gets a full-width colon appended so it reads as a label in front of
			// investIdCodeTv.
			investIdTypeTv.setText(apiResponse.getData().getString(
					"invest_id_type")
					+ "：");
			investIdCodeTv.setText(apiResponse.getData().getString(
					"invest_id_code"));

			investTimeTv.setText(apiResponse.getData().getString(
					"invest_time"));

			investAmountTv.setText(apiResponse.getData().getString(
					"invest_amount"));

			// 投资金额详情
			if (!StringUtils.isEmpty(apiResponse.getData().getString(
					"invest_amount_info"))) {
				// The amount detail line is shown only when invest_amount_info is non-empty.
				// Otherwise it is hidden, so no blank line takes up space.
				investAmountInfoTv.setVisibility(View.VISIBLE);
				investAmountInfoTv.setText(apiResponse.getData().getString(
						"invest_amount_info"));
			} else {
				investAmountInfoTv.setVisibility(View.GONE);
			}

			investExchangeAmountTv.setText(apiResponse.getData().getString(
					"invest_exchange_amount"));
			investNoExchangeAmountTv.setText(apiResponse.getData().getString(
					"invest_no_exchange_amount"));

			// 设置+电子合同下载
			setupContract(apiResponse.getData().getInt("contract_flag"),
					apiResponse.getData().getString("contract_info"),
					apiResponse.getData().getString("contract_url"),
					apiResponse.getData().getString("origin_contract_url"));

			// 普惠合同信息
			if (!StringUtils.isEmpty(apiResponse.getData().getString(
					"pi_contract_info"))) {
				// setupContract runs just before this and hides piContractUrlTv unless
				// contract_flag is 3. This call comes after it and makes the link visible again
				// whenever pi_contract_info is non-empty. For example, contract_flag 1 with pi
				// info set still shows the link. With empty pi info the earlier visibility stays.
				setupPiContract(
						apiResponse.getData().getString("pi_contract_info"),
						apiResponse.getData().getString("pi_contract_url"));
			}

			investExpectIncomeTv.setText(apiResponse.getData().getString(
					"invest_expect_income"));
			// Shows the number of repay_list entries; for example, 12 entries give "12". The same
			// array feeds the repayment table below, so the count and the rows match.
			investExpectCountTv.setText("" + apiResponse.getData()
					.getJSONArray("repay_list").length());
			debtExchangePeriodTv.setText(apiResponse.getData().getString(
					"debt_exchange_period"));
			debtWarmTipTv.setText(apiResponse.getData().getString(
					"debt_warm_tip"));

			// optInt returns 0 for missing keys. With debt_button_status absent, updateButtons
			// falls into its default branch and the bar stays as the layout or an earlier response
			// left it.
			projectType = apiResponse.getData().optInt("project_type");
			debtId = apiResponse.getData().optInt("debt_id");
			debtButtonStatus = apiResponse.getData()
					.optInt("debt_button_status");

			updateButtons(debtButtonStatus);

			// 跳转
			debtRuleTv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the rules screen, passing index 2 in the extras.
					Intent intent = new Intent(
							MyProjectInformationActivity.this,
							AboutEvvolinActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("index", 2);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});

			// build invest calendar list
			repayItems = new ArrayList<RepayItem>();
			// repay_time, repay_capital, repay_income and repay_status are required, and a missing
			// one throws. The two detail fields use optString, so a missing normal_payment_detail
			// becomes "" and RepayAdapter draws that row with the normal layout.
			for (int i = 0; i < apiResponse.getData().getJSONArray("repay_list")
					.length(); i++) {
				repayItem = new RepayItem();
				repayItem.setTime(apiResponse.getData()
						.getJSONArray("repay_list").getJSONObject(i)
						.getString("repay_time"));
				repayItem.setCapital(apiResponse.getData()
						.getJSONArray("repay_list").getJSONObject(i)
						.getString("repay_capital"));
				repayItem.setIncome(apiResponse.getData()
						.getJSONArray("repay_list").getJSONObject(i)
						.getString("repay_income"));
				repayItem.setStatus(apiResponse.getData()
						.getJSONArray("repay_list").getJSONObject(i)
						.getString("repay_status"));

				repayItem.setNormalPaymentDetail(apiResponse.getData()
						.getJSONArray("repay_list").getJSONObject(i)
						.optString("normal_payment_detail"));
				repayItem.setOverdueDetail(apiResponse.getData()
						.getJSONArray("repay_list").getJSONObject(i)
						.optString("overdue_detail"));

				repayItems.add(repayItem);
			}
			// A fresh adapter is set on every response. It replaces the old one, so the list needs
			// no notifyDataSetChanged call.
			repayAdapter = new RepayAdapter(MyProjectInformationActivity.this,
					repayItems);
			repayListView.setAdapter(repayAdapter);

			// build debt list
			if (apiResponse.getData().optJSONArray("debt_list") != null
					&& apiResponse.getData().optJSONArray("debt_list").length() > 0) {
				// optJSONArray gives null for a missing key or a non-array value. Both that and an
				// empty array lead to the else branch, which hides the records block.
				debtRecordLl.setVisibility(View.VISIBLE);
				debtItems = new ArrayList<Profile>();
				for (int i = 0; i < apiResponse.getData()
						.getJSONArray("debt_list").length(); i++) {
					// Profile holds seven debt fields, but DebtAdapter draws only the create time,
					// invest amount and remain amount.
					debtItem = new Profile();
					debtItem.setId(apiResponse.getData()
							.getJSONArray("debt_list").getJSONObject(i)
							.getString("debt_id"));
					debtItem.setCreateTime(apiResponse.getData()
							.getJSONArray("debt_list").getJSONObject(i)
							.getString("debt_create_time"));
					debtItem.setExpectIncome(apiResponse.getData()
							.getJSONArray("debt_list").getJSONObject(i)
							.getString("debt_expect_income"));
					debtItem.setInvestAmount(apiResponse.getData()
							.getJSONArray("debt_list").getJSONObject(i)
							.getString("debt_invest_amount"));
					debtItem.setRealName(apiResponse.getData()
							.getJSONArray("debt_list").getJSONObject(i)
							.getString("debt_invest_real_name"));
					debtItem.setRemainDay(apiResponse.getData()
							.getJSONArray("debt_list").getJSONObject(i)
							.getString("debt_remain_day"));
					debtItem.setRemainAmount(apiResponse.getData()
							.getJSONArray("debt_list").getJSONObject(i)
							.getString("debt_remain_amount"));

					debtItems.add(debtItem);
				}
				debtAdapter = new DebtAdapter(MyProjectInformationActivity.this,
						debtItems);
				debtListView.setAdapter(debtAdapter);

				// 显示还款计划
				repayNewItems = new ArrayList<RepayItem>();
				// The new repayment plan, expected income and remaining amount come only from the
				// last debt_list entry. debt_list is non-empty here, so debtCount - 1 is a valid
				// index.
				int debtCount = apiResponse.getData()
						.getJSONArray("debt_list").length();
				// Builds the second repayment table from the repay_list nested inside the last
				// debt_list entry. Each nested entry needs the same required keys as the main
				// plan.
				for (int i = 0; i < apiResponse.getData()
						.getJSONArray("debt_list").getJSONObject(debtCount - 1)
						.getJSONArray("repay_list").length(); i++) {
					repayNewItem = new RepayItem();
					repayNewItem
							.setTime(apiResponse.getData()
									.getJSONArray("debt_list")
									.getJSONObject(debtCount - 1)
									.getJSONArray("repay_list").getJSONObject(i)
									.getString("repay_time"));
					repayNewItem
							.setCapital(apiResponse.getData()
									.getJSONArray("debt_list")
									.getJSONObject(debtCount - 1)
									.getJSONArray("repay_list").getJSONObject(i)
									.getString("repay_capital"));
					repayNewItem
							.setIncome(apiResponse.getData()
									.getJSONArray("debt_list")
									.getJSONObject(debtCount - 1)
									.getJSONArray("repay_list").getJSONObject(i)
									.getString("repay_income"));
					repayNewItem
							.setStatus(apiResponse.getData()
									.getJSONArray("debt_list")
									.getJSONObject(debtCount - 1)
									.getJSONArray("repay_list").getJSONObject(i)
									.getString("repay_status"));

					repayNewItem
							.setNormalPaymentDetail(apiResponse.getData()
									.getJSONArray("debt_list")
									.getJSONObject(debtCount - 1)
									.getJSONArray("repay_list").getJSONObject(i)
									.optString("normal_payment_detail"));
					repayNewItem
							.setOverdueDetail(apiResponse.getData()
									.getJSONArray("debt_list")
									.getJSONObject(debtCount - 1)
									.getJSONArray("repay_list").getJSONObject(i)
									.optString("overdue_detail"));

					repayNewItems.add(repayNewItem);
				}
				repayNewAdapter = new RepayAdapter(
						MyProjectInformationActivity.this, repayNewItems);
				repayNewListView.setAdapter(repayNewAdapter);
				// Both values come from the same last debt_list entry as the table above, so the
				// summary and the rows describe one transfer.
				investExpectIncomeNewTv.setText(apiResponse.getData()
						.getJSONArray("debt_list").getJSONObject(debtCount - 1)
						.getString("debt_expect_income"));
				investRemainAmountNewTv.setText(apiResponse.getData()
						.getJSONArray("debt_list").getJSONObject(debtCount - 1)
						.getString("debt_remain_amount"));

				// 期限结构变更信息
				if (!StringUtils.isEmpty(apiResponse.getData().optString(
						"renewal_info"))) {
					renewalInfoNewTv.setVisibility(View.VISIBLE);
					renewalInfoNewTv.setText(apiResponse.getData().optString(
							"renewal_info"));
				} else {
					renewalInfoNewTv.setVisibility(View.GONE);
				}

				// Hides the other renewal view so the renewal text appears in only one place on
				// the screen.
				renewalInfoTv.setVisibility(View.GONE);
			} else {
				debtRecordLl.setVisibility(View.GONE);

				// 期限结构变更信息
				if (!StringUtils.isEmpty(apiResponse.getData().optString(
						"renewal_info"))) {
					renewalInfoTv.setVisibility(View.VISIBLE);
					renewalInfoTv.setText(apiResponse.getData().optString(
							"renewal_info"));
				} else {
					renewalInfoTv.setVisibility(View.GONE);
				}
			}

			// overdue list
			if (apiResponse.getData().optJSONArray("overdue_list") != null) {
				// The block is shown even when overdue_list is an empty array. In that case only
				// the title and the total line carry content.
				overdueLl.setVisibility(View.VISIBLE);

				overdueTitleTv.setText(apiResponse.getData().optString(
						"overdue_title"));

				overdueItems = new ArrayList<OverdueItem>();
				// until_date, overdue_interest, overdue_capital and overdue_total are required in
				// every entry, and a missing one aborts the rest of the fill.
				for (int i = 0; i < apiResponse.getData()
						.getJSONArray("overdue_list").length(); i++) {
					overdueItem = new OverdueItem();
					overdueItem.setUntilDate(apiResponse.getData()
							.getJSONArray("overdue_list").getJSONObject(i)
							.getString("until_date"));
					overdueItem.setInterest(apiResponse.getData()
							.getJSONArray("overdue_list").getJSONObject(i)
							.getString("overdue_interest"));
					overdueItem.setCapital(apiResponse.getData()
							.getJSONArray("overdue_list").getJSONObject(i)
							.getString("overdue_capital"));
					overdueItem.setTotal(apiResponse.getData()
							.getJSONArray("overdue_list").getJSONObject(i)
							.getString("overdue_total"));

					overdueItems.add(overdueItem);
				}

				overdueAdapter = new OverdueAdapter(
						MyProjectInformationActivity.this, overdueItems);
				overdueListView.setAdapter(overdueAdapter);

				// The total line uses optString, so a missing overdue_amount_detail clears the
				// view to "".
				overdueTotalTv.setText(apiResponse.getData().optString(
						"overdue_amount_detail"));
			} else {
				overdueLl.setVisibility(View.GONE);
			}

			// payment list
			if (apiResponse.getData().optJSONArray("payment_list") != null) {
				// Works like the overdue section. payment_date, payment_interest, payment_capital
				// and payment_penalty are required per entry, and payment_title and
				// payment_amount_detail are optional.
				paymentLl.setVisibility(View.VISIBLE);

				paymentTitleTv.setText(apiResponse.getData().optString(
						"payment_title"));

				paymentItems = new ArrayList<PaymentItem>();
				for (int i = 0; i < apiResponse.getData()
						.getJSONArray("payment_list").length(); i++) {
					paymentItem = new PaymentItem();
					paymentItem.setDate(apiResponse.getData()
							.getJSONArray("payment_list").getJSONObject(i)
							.getString("payment_date"));
					paymentItem.setInterest(apiResponse.getData()
							.getJSONArray("payment_list").getJSONObject(i)
							.getString("payment_interest"));
					paymentItem.setCapital(apiResponse.getData()
							.getJSONArray("payment_list").getJSONObject(i)
							.getString("payment_capital"));
					paymentItem.setPenalty(apiResponse.getData()
							.getJSONArray("payment_list").getJSONObject(i)
							.getString("payment_penalty"));

					paymentItems.add(paymentItem);
				}

				paymentAdapter = new PaymentAdapter(
						MyProjectInformationActivity.this, paymentItems);
				paymentListView.setAdapter(paymentAdapter);

				paymentTotalTv.setText(apiResponse.getData().optString(
						"payment_amount_detail"));
			} else {
				paymentLl.setVisibility(View.GONE);
			}

			// This section is hidden on every successful response, whatever the response contains.
			ofcLl.setVisibility(View.GONE);
			refreshView();
		} else {
			// A non-OK response goes to the inherited handleResponse with the result_message built
			// in fetchDetail. None of the views on this screen are changed.
			handleResponse(apiResponse);
			refreshView();
			return;
		}
	}

	/**
	 * Asks the user before leaving the app. The positive button dismisses the dialog and sends
	 * ACTION_VIEW with the parsed URL; the negative button only dismisses.
	 */
	private void openLinkDialog(final String url) {
		TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(this);
		builder.setTitle("温馨提示");
		builder.setMessage("是否在浏览器中打开此链接？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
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

	private void setupContract(int status, String info, final String url,
			final String orginUrl) {
		// The description text is set whatever the status is. Only status 3 turns it into a
		// tappable green link.
		contractDescTv.setText(info);

		if (status != 3) {
			// A disabled view ignores taps. Any listener set by an earlier response with status 3
			// therefore stops firing, even though it is not removed here.
			contractDescTv.setTextColor(AppUtils.COLOR_SHADOW);
			contractDescTv.setEnabled(false);

			piContractUrlTv.setVisibility(View.INVISIBLE);
		} else {
			contractDescTv.setTextColor(AppUtils.COLOR_DARK_GREEN);
			contractDescTv.setEnabled(true);
			// The first tap starts the download and shows a toast. A later tap, after the worker
			// has set investPdfReady, opens the saved file through the PDF intent built by
			// StringUtils.
			contractDescTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (investPdfReady) {
						Intent pdfIntent = StringUtils
								.buildPdfIntent(investPdfPath);
						try {
							MyProjectInformationActivity.this
									.startActivity(pdfIntent);
						} catch (ActivityNotFoundException e) {
							// no PDF viewer installed: offer to download one
							TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(
									MyProjectInformationActivity.this);
							builder.setMessage("请下载Adobe Reader查看");
							builder.setTitle("温馨提示");
							builder.setPositiveButton("下载",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setData(Uri
													.parse("market://details?id=com.adobe.reader"));
											MyProjectInformationActivity.this
													.startActivity(intent);
										}
									});
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
						}
					} else {
						Toast.makeText(MyProjectInformationActivity.this,
								"合同下载中，请稍后点击查看", Toast.LENGTH_SHORT).show();
						// downloadInvestPdf returns at once while a download is running, so taps
						// during the download only repeat the toast.
						downloadInvestPdf(url);
					}
				}
			});
		}

	}

	/**
	 * Same tap flow as the main contract link, but driven by piPdfReady and piPdfPath. It is set
	 * up only when pi_contract_info is non-empty.
	 */
	private void setupPiContract(String info, final String url) {
		piContractUrlTv.setVisibility(View.VISIBLE);
		piContractUrlTv.setText(info);
		piContractUrlTv.setTextColor(AppUtils.COLOR_DARK_GREEN);
		piContractUrlTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (piPdfReady) {
					Intent pdfIntent = StringUtils.buildPdfIntent(piPdfPath);
					try {
						startActivity(pdfIntent);
					} catch (ActivityNotFoundException e) {
						// no PDF viewer installed: offer to download one
						TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(
								MyProjectInformationActivity.this);
						builder.setMessage("请下载Adobe Reader查看");
						builder.setTitle("温馨提示");
						builder.setPositiveButton("下载",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setData(Uri
												.parse("market://details?id=com.adobe.reader"));
										startActivity(intent);
									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					}
				} else {
					Toast.makeText(MyProjectInformationActivity.this,
							"合同下载中，请稍后点击查看", Toast.LENGTH_SHORT).show();
					// Each tap before piPdfReady becomes true calls downloadPiInvestPdf again.
					downloadPiInvestPdf(url);
				}
			}
		});
	}

	private void downloadInvestPdf(String baseUrl) {
		// The check and the set both run on the main thread inside the click handler, so two taps
		// cannot both pass this check.
		if (investPdfDownloading)
			return;
		investPdfDownloading = true;
		// The download URL is the contract URL from the response followed by a query carrying the
		// session token and the app version name.
		final String url = baseUrl + "?token=" + AppUtils.token + "&v="
				+ AppUtils.versionName;

		new Thread() {
			@Override
			public void run() {
				try {
					final File file = AppUtils.downloadFile(url, "invest.pdf");

					// The path is written before the ready flag. Because both fields are volatile,
					// a main-thread reader that sees investPdfReady true also sees this path.
					investPdfPath = file.getAbsolutePath();
					investPdfReady = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Reset in finally so that a failed download allows a retry on the next tap.
					// investPdfReady stays false after a failure, so the next tap downloads again.
					investPdfDownloading = false;
				}
			}
		}.start();
	}

	private void downloadPiInvestPdf(String baseUrl) {
		final String url = baseUrl + "?token=" + AppUtils.token + "&v="
				+ AppUtils.versionName;

		new Thread() {
			@Override
			public void run() {
				try {
					// Saves under the fixed name pi_invest.pdf, separate from invest.pdf, so the
					// two contracts are kept apart.
					final File file = AppUtils
							.downloadFile(url, "pi_invest.pdf");
					// Same ordering as the main contract: the path is published first, then
					// piPdfReady. A failure leaves piPdfReady false, so a later tap retries.
					piPdfPath = file.getAbsolutePath();
					piPdfReady = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Status 1 shows a single transfer button. 2 and 5 show a details/cancel pair. 3 shows a
	 * single label with no tap action. 4 hides the whole bar. Any other value, including 0 from
	 * a missing key, changes nothing.
	 */
	private void updateButtons(int status) {
		switch (status) {
		// Listeners are set anew on every call, so a button always acts on the latest status. When
		// the status is 3, the listener is set to null so that a handler left from an earlier
		// status 1 does nothing.
		case 1:
			// 项目出让
			tvBtnRl.setVisibility(View.VISIBLE);
			tvBtnTv.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the hidden buttons' space, so the layout of the bar
			// stays the same when it switches between the single-button and two-button forms.
			tvBtnLeftTv.setVisibility(View.INVISIBLE);
			tvBtnRightTv.setVisibility(View.INVISIBLE);

			tvBtnTv.setText("项目出让");
			tvBtnTv.setBackgroundResource(R.drawable.button_bolder_orange);
			tvBtnTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 转入项目出让
					handleButtonAction(0);
				}
			});
			break;
		// Status 2 and status 5 differ only in the left label. In both, the left button opens the
		// debt details and the right button opens the cancel screen.
		case 2:
			// 出让中，查看详情，撤单
			tvBtnRl.setVisibility(View.VISIBLE);
			tvBtnTv.setVisibility(View.INVISIBLE);
			tvBtnLeftTv.setVisibility(View.VISIBLE);
			tvBtnRightTv.setVisibility(View.VISIBLE);

			tvBtnLeftTv.setText("出让中，查看详情");
			tvBtnRightTv.setText("撤单");
			tvBtnLeftTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 转入债权详情
					handleButtonAction(1);
				}
			});
			tvBtnRightTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 转入撤单页面
					handleButtonAction(2);
				}
			});
			break;
		case 3:
			// 出让成功
			tvBtnRl.setVisibility(View.VISIBLE);
			tvBtnTv.setVisibility(View.VISIBLE);
			tvBtnLeftTv.setVisibility(View.INVISIBLE);
			tvBtnRightTv.setVisibility(View.INVISIBLE);

			tvBtnTv.setText("出让成功");
			tvBtnTv.setBackgroundResource(R.drawable.button_bolder_green);
			tvBtnTv.setOnClickListener(null);
			break;
		case 4:
			// Only the container is hidden, and the child views keep their last visibility. Every
			// other handled status sets all three children explicitly, so a later change back
			// still shows the right buttons.
			tvBtnRl.setVisibility(View.GONE);
			break;
		case 5:
			// 审核中，查看详情，撤单
			tvBtnRl.setVisibility(View.VISIBLE);
			tvBtnTv.setVisibility(View.INVISIBLE);
			tvBtnLeftTv.setVisibility(View.VISIBLE);
			tvBtnRightTv.setVisibility(View.VISIBLE);

			tvBtnLeftTv.setText("审核中，查看详情");
			tvBtnRightTv.setText("撤单");
			tvBtnLeftTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 转入债权详情
					handleButtonAction(1);
				}
			});
			tvBtnRightTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 转入撤单页面
					handleButtonAction(2);
				}
			});
			break;
		default:
			break;
		}

	}

	private void handleButtonAction(int index) {
		// 0 opens the transfer screen with invest_id, a fixed project_type of 1 and the key
		// "sourse". 1 opens the debt details for debtId from the latest response, which is 0 if it
		// was missing. 2 opens the cancel screen.
		switch (index) {
		case 0:
			Intent intent = new Intent(MyProjectInformationActivity.this,
					DebtMyprojectActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("invest_id", investId);
			bundle.putInt("project_type", 1);
			bundle.putString("sourse", "project");
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case 1:
			Intent intent1 = new Intent(MyProjectInformationActivity.this,
					DebtsInformationActivity.class);
			Bundle bundle1 = new Bundle();
			bundle1.putInt("id", debtId);
			intent1.putExtras(bundle1);
			startActivity(intent1);
			break;
		case 2:
			Intent intent2 = new Intent(MyProjectInformationActivity.this,
					CancelMyDebtActivity.class);
			Bundle bundle2 = new Bundle();
			bundle2.putString("invest_id", investId);
			bundle2.putString("sourse", "project");
			intent2.putExtras(bundle2);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}

	/**
	 * Holds repayment fields exactly as strings from the JSON, with no parsing. The adapter
	 * compares status as text against "0" to "4".
	 */
	class RepayItem {
		private String time;
		private String income;
		private String capital;
		private String status;

		private String normalPaymentDetail;
		private String overdueDetail;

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
	 * Draws a header row at position 0 and then one row per plan entry, so data row i shows
	 * items[i - 1]. Rows whose normal_payment_detail is non-empty use a taller layout with an
	 * extra detail line.
	 */
	class RepayAdapter extends BaseAdapter {
		private Context context;
		private List<RepayItem> items;
		private LayoutInflater inflater;

		public RepayAdapter(Context context, List<RepayItem> items) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {
			// The extra row is the header. For example, 3 plan entries produce 4 rows, and an
			// empty plan still shows the header.
			return items.size() + 1;
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * The type ids must lie in 0 to getViewTypeCount() - 1. ListView uses them to hand back
		 * only a convertView that was inflated for the same type.
		 */
		private final int typeNormal = 0;
		private final int typeHigh = 1;

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0)
				return typeNormal;

			// Position 0 is the header, so the data entry is at position - 1. For example, with
			// entries A (no detail) and B (with detail), the types for positions 0, 1 and 2 are
			// normal, normal and high.
			if (StringUtils.isEmpty(items.get(position - 1)
					.getNormalPaymentDetail()))
				return typeNormal;
			else
				return typeHigh;
		}

		@Override
		public View getView(int i, View view, ViewGroup group) {
			RepayViewHolder viewHolder = new RepayViewHolder();
			int type = getItemViewType(i);

			if (view == null) {
				switch (type) {
				case typeNormal:
					view = inflater.inflate(R.layout.item_4bisection_layout,
							null);
					viewHolder.timeTv = (TextView) view
							.findViewById(R.id.item_4bisection1);
					viewHolder.incomeTv = (TextView) view
							.findViewById(R.id.item_4bisection2);
					viewHolder.capitalTv = (TextView) view
							.findViewById(R.id.item_4bisection3);
					viewHolder.statusTv = (TextView) view
							.findViewById(R.id.item_4bisection4);
					viewHolder.statusImage = (ImageView) view
							.findViewById(R.id.item_4bisection_image);
					view.setTag(viewHolder);
					break;
				case typeHigh:
					view = inflater.inflate(
							R.layout.item_4bisection_high_layout, null);
					viewHolder.timeTv = (TextView) view
							.findViewById(R.id.item_4bisection1);
					viewHolder.incomeTv = (TextView) view
							.findViewById(R.id.item_4bisection2);
					viewHolder.capitalTv = (TextView) view
							.findViewById(R.id.item_4bisection3);
					viewHolder.statusTv = (TextView) view
							.findViewById(R.id.item_4bisection4);
					viewHolder.statusImage = (ImageView) view
							.findViewById(R.id.item_4bisection_image);
					viewHolder.normalPaymentDetailTv = (TextView) view
							.findViewById(R.id.item_4bisection_normal_payment_detail);
					view.setTag(viewHolder);
					break;
				}

			}

			viewHolder = (RepayViewHolder) view.getTag();

			switch (type) {
			case typeNormal:
				// The header sets the status text visible and hides the image, because a recycled
				// data row may have had the image shown.
				if (i == 0) {
					viewHolder.timeTv.setText("还款日期");
					viewHolder.incomeTv.setText("还款利息");
					viewHolder.capitalTv.setText("还款本金");
					viewHolder.statusImage.setVisibility(View.GONE);
					viewHolder.statusTv.setVisibility(View.VISIBLE);
					viewHolder.statusTv.setText("还款状态");
					viewHolder.statusTv.setTextColor(getResources().getColor(
							R.color.black80));
				} else {
					viewHolder.timeTv.setText(items.get(i - 1).getTime());
					viewHolder.incomeTv.setText(items.get(i - 1).getIncome());
					viewHolder.capitalTv.setText(items.get(i - 1).getCapital());

					// Statuses "0" and "1" show an icon. "2", "3" and "4" show coloured text
					// instead. Each branch sets both the image and the text visibility, because
					// the view may be recycled. A status outside 0 to 4 changes neither status
					// cell.
					if (items.get(i - 1).getStatus().equals("0")) {
						viewHolder.statusImage.setVisibility(View.VISIBLE);
						viewHolder.statusTv.setVisibility(View.GONE);
						viewHolder.statusImage
								.setImageResource(R.mipmap.item_transfer_information_table_no);
					} else if (items.get(i - 1).getStatus().equals("1")) {
						viewHolder.statusImage.setVisibility(View.VISIBLE);
						viewHolder.statusTv.setVisibility(View.GONE);
						viewHolder.statusImage
								.setImageResource(R.mipmap.item_transfer_information_table_yes);
					} else if (items.get(i - 1).getStatus().equals("2")) {
						viewHolder.statusImage.setVisibility(View.GONE);
						viewHolder.statusTv.setVisibility(View.VISIBLE);
						viewHolder.statusTv.setText("作废");
						viewHolder.statusTv.setTextColor(getResources()
								.getColor(R.color.black80));
					} else if (items.get(i - 1).getStatus().equals("3")) {
						viewHolder.statusImage.setVisibility(View.GONE);
						viewHolder.statusTv.setVisibility(View.VISIBLE);
						viewHolder.statusTv.setText("逾期处理");
						viewHolder.statusTv.setTextColor(getResources()
								.getColor(R.color.warning_red));
					} else if (items.get(i - 1).getStatus().equals("4")) {
						viewHolder.statusImage.setVisibility(View.GONE);
						viewHolder.statusTv.setVisibility(View.VISIBLE);
						viewHolder.statusTv.setText("展期中");
						viewHolder.statusTv.setTextColor(getResources()
								.getColor(R.color.progress_green));
					}
				}

				break;
			case typeHigh:
				// A high-type row is never at position 0, so i - 1 is a valid index here.
				viewHolder.timeTv.setText(items.get(i - 1).getTime());
				viewHolder.incomeTv.setText(items.get(i - 1).getIncome());
				viewHolder.capitalTv.setText(items.get(i - 1).getCapital());

				if (items.get(i - 1).getStatus().equals("0")) {
					viewHolder.statusImage.setVisibility(View.VISIBLE);
					viewHolder.statusTv.setVisibility(View.GONE);
					viewHolder.statusImage
							.setImageResource(R.mipmap.item_transfer_information_table_no);
				} else if (items.get(i - 1).getStatus().equals("1")) {
					viewHolder.statusImage.setVisibility(View.VISIBLE);
					viewHolder.statusTv.setVisibility(View.GONE);
					viewHolder.statusImage
							.setImageResource(R.mipmap.item_transfer_information_table_yes);
				} else if (items.get(i - 1).getStatus().equals("2")) {
					viewHolder.statusImage.setVisibility(View.GONE);
					viewHolder.statusTv.setVisibility(View.VISIBLE);
					viewHolder.statusTv.setText("作废");
					viewHolder.statusTv.setTextColor(getResources().getColor(
							R.color.black80));
				} else if (items.get(i - 1).getStatus().equals("3")) {
					viewHolder.statusImage.setVisibility(View.GONE);
					viewHolder.statusTv.setVisibility(View.VISIBLE);
					viewHolder.statusTv.setText("逾期处理");
					viewHolder.statusTv.setTextColor(getResources().getColor(
							R.color.warning_red));
				} else if (items.get(i - 1).getStatus().equals("4")) {
					viewHolder.statusImage.setVisibility(View.GONE);
					viewHolder.statusTv.setVisibility(View.VISIBLE);
					viewHolder.statusTv.setText("展期中");
					viewHolder.statusTv.setTextColor(getResources().getColor(
							R.color.progress_green));
				}

				// The detail line exists only in the high layout, which is why this is the one
				// branch that writes normalPaymentDetailTv.
				viewHolder.normalPaymentDetailTv
						.setText(items.get(i - 1).getNormalPaymentDetail());
				break;

			}

			return view;
		}

		/**
		 * Caches the row's child views in the view tag so that recycled rows skip findViewById.
		 * Which fields are filled depends on the row's layout type.
		 */
		public final class RepayViewHolder {
			public TextView timeTv;
			public TextView incomeTv;
			public TextView capitalTv;
			public TextView statusTv;
			public TextView normalPaymentDetailTv;
			public ImageView statusImage;
		}
	}

	class DebtAdapter extends BaseAdapter {
		private Context context;
		private List<Profile> debts;
		private LayoutInflater inflater;

		public DebtAdapter(Context context, List<Profile> items) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.debts = items;
		}

		/**
		 * Takes an adapter position, so 1 maps to the first debt.
		 */
		public String getDebtId(int i) {
			// Position 0 is the header, so i has to be between 1 and debts.size(). Passing 0 would
			// index -1.
			return debts.get(i - 1).getId();
		}

		@Override
		public int getCount() {
			// One header row plus one row per transfer record. showProjectDetail sets this adapter
			// only for a non-empty list, so there is always at least one data row.
			return debts.size() + 1;
		}

		@Override
		public Object getItem(int i) {
			return debts.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup group) {
			// There is a single view type here, so a recycled view always carries a DebtViewHolder
			// in its tag.
			DebtViewHolder viewHolder = new DebtViewHolder();
			if (view == null) {
				view = inflater.inflate(R.layout.item_3bisection_layout, null);
				viewHolder.createTimeTv = (TextView) view
						.findViewById(R.id.item_3bisection1);
				viewHolder.investAmountTv = (TextView) view
						.findViewById(R.id.item_3bisection2);
				viewHolder.remainAmountTv = (TextView) view
						.findViewById(R.id.item_3bisection3);
				view.setTag(viewHolder);
			} else
				viewHolder = (DebtViewHolder) view.getTag();

			// Row 0 shows the column labels. Later rows show the create time, the invest amount
			// and the remain amount of debts[i - 1].
			if (i == 0) {
				viewHolder.createTimeTv.setText("出让日期");
				viewHolder.investAmountTv.setText("出让金额");
				viewHolder.remainAmountTv.setText("剩余金额");
			} else {
				viewHolder.createTimeTv.setText(debts.get(i - 1).getCreateTime());
				viewHolder.investAmountTv
						.setText(debts.get(i - 1).getInvestAmount());
				viewHolder.remainAmountTv.setText(debts.get(i - 1).getRemainAmount());
			}

			return view;
		}

		public final class DebtViewHolder {
			public TextView createTimeTv;
			public TextView investAmountTv;
			public TextView remainAmountTv;
		}
	}

	/**
	 * Holds one overdue entry's strings as received. The fourth table column shows the total.
	 */
	class OverdueItem {
		private String untilDate;
		private String interest;
		private String capital;
		private String total;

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

	class OverdueAdapter extends BaseAdapter {
		private Context context;
		private List<OverdueItem> items;
		private LayoutInflater inflater;

		public OverdueAdapter(Context context, List<OverdueItem> items) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}

		/**
		 * There is no header row here, so the row count equals the list size. An empty
		 * overdue_list produces an empty table under the section title.
		 */
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup group) {
			OverdueViewHolder viewHolder = new OverdueViewHolder();
			if (view == null) {
				view = inflater.inflate(R.layout.item_4bisection_layout, null);
				viewHolder.untilDateTv = (TextView) view
						.findViewById(R.id.item_4bisection1);
				viewHolder.interestTv = (TextView) view
						.findViewById(R.id.item_4bisection2);
				viewHolder.capitalTv = (TextView) view
						.findViewById(R.id.item_4bisection3);
				viewHolder.totalTv = (TextView) view
						.findViewById(R.id.item_4bisection4);
				view.setTag(viewHolder);
			} else
				viewHolder = (OverdueViewHolder) view.getTag();

			// Row i maps directly to items[i] because there is no header offset.
			viewHolder.untilDateTv.setText(items.get(i).getUntilDate());
			viewHolder.interestTv.setText(items.get(i).getInterest());
			viewHolder.capitalTv.setText(items.get(i).getCapital());
			viewHolder.totalTv.setText(items.get(i).getTotal());

			return view;
		}

		public final class OverdueViewHolder {
			public TextView untilDateTv;
			public TextView interestTv;
			public TextView capitalTv;
			public TextView totalTv;
		}
	}

	/**
	 * Holds one payment entry's strings as received. The fourth table column shows the penalty.
	 */
	class PaymentItem {
		private String date;
		private String interest;
		private String capital;
		private String penalty;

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

	class PaymentAdapter extends BaseAdapter {
		private Context context;
		private List<PaymentItem> items;
		private LayoutInflater inflater;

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
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup group) {
			PaymentViewHolder viewHolder = new PaymentViewHolder();
			if (view == null) {
				view = inflater.inflate(R.layout.item_4bisection_layout, null);
				viewHolder.dateTv = (TextView) view
						.findViewById(R.id.item_4bisection1);
				viewHolder.interestTv = (TextView) view
						.findViewById(R.id.item_4bisection2);
				viewHolder.capitalTv = (TextView) view
						.findViewById(R.id.item_4bisection3);
				viewHolder.penaltyTv = (TextView) view
						.findViewById(R.id.item_4bisection4);
				view.setTag(viewHolder);
			} else
				viewHolder = (PaymentViewHolder) view.getTag();

			// The penalty goes in the fourth column of the shared four-column layout, where the
			// overdue table shows its total.
			viewHolder.dateTv.setText(items.get(i).getDate());
			viewHolder.interestTv.setText(items.get(i).getInterest());
			viewHolder.capitalTv.setText(items.get(i).getCapital());
			viewHolder.penaltyTv.setText(items.get(i).getPenalty());

			return view;
		}

		public final class PaymentViewHolder {
			public TextView dateTv;
			public TextView interestTv;
			public TextView capitalTv;
			public TextView penaltyTv;
		}
	}

	private void initTitleBar() {
		// Has to run after initView, because the title bar is looked up in the content view set
		// there. Its children are then found inside the title bar.
		titleBar = (RelativeLayout) findViewById(R.id.act_myproject_information_title);

		titleTv = (TextView) titleBar.findViewById(R.id.title_tv);
		titleBackButton = (ImageButton) titleBar
				.findViewById(R.id.title_back_iB);
		titleHomeButton = (ImageButton) titleBar
				.findViewById(R.id.title_home_iB);

		titleTv.setText("出借详情");

		titleBackButton.setVisibility(View.VISIBLE);
		titleHomeButton.setVisibility(View.VISIBLE);

		titleBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleHomeButton.setBackgroundResource(R.mipmap.login);
		titleHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyProjectInformationActivity.this,
						IndexActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 4);
				intent.putExtras(bundle);
				// With FLAG_ACTIVITY_CLEAR_TOP, when an IndexActivity is already in the task, the
				// activities above it, including this one, are finished. Index 4 is passed in the
				// extras.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.refreshView();
		// Refetches every time the screen comes back to the front, so changes made on the transfer
		// or cancel screens appear when the user returns.
		fetchDetail();
		// Paired with MobclickAgent.onPause in onPause. The analytics library uses the pair to
		// time how long this screen stays visible.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void refreshView() {
	}
}
