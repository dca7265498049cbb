/*
 * Shows one investment project's detail screen. onCreate reads the project id and fromdebt flag
 * from the Intent, finds the views, then loadProjectDetail fetches the project JSON on a worker
 * thread and posts it to messageHandler; its fillProjectData fills the summary card, the detail
 * rows, the countdown and the bottom button on the main thread. Pull-to-refresh repeats that
 * fetch. Tapping the bottom button while the stored project status is 2 runs requestInvest, whose
 * result reaches handleInvestResult through the weakly held ActivityHandler and may open the
 * amount-entry screen. Four tabs share one frame with lazily created fragments, and the tab header
 * pins to the top once it is scrolled past.
 */
package com.evvolin.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.api.ProjectApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.framgent.InvestmentListFragment;
import com.evvolin.framgent.ItemInformationFragmentforInvestInformationActivity;
import com.evvolin.framgent.OFCFragmentforInvestInformationActivity;
import com.evvolin.framgent.ProjectReportFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.permission.PermissionUtil;
import com.evvolin.util.AppUtils;
import com.evvolin.util.CountDownTimerBase;
import com.evvolin.util.ShareHelper;
import com.evvolin.util.StringUtils;
import com.evvolin.view.InformationScrollView;
import com.evvolin.view.PullDownScrollView;
import com.evvolin.view.RefreshTopView;
import com.evvolin.view.ReScrollView;
import com.evvolin.view.SpringProgressView;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for most views, as the scroll listener that pins the tab header, and
 * as the refresh listener for pull-down reloads.
 */
public class InvestInformationActivity extends BaseActivity implements
		View.OnClickListener, InformationScrollView.OnScrollListener,
		PullDownScrollView.OnRefreshListener {
	/**
	 * Used both as the log tag for API results and as the page name reported to MobclickAgent in
	 * onResume and onPause.
	 */
	private String pageName = "InvestInformation";
	/**
	 * Read from the launching Intent's extras in onCreate, where a missing "id" gives 0. Every
	 * detail fetch uses it, and so do the invest check and the screens opened from here.
	 */
	public int projectId;
	/**
	 * Read from the "fromdebt" extra with a default of 0, and passed with projectId to every
	 * detail fetch.
	 */
	public int fromDebt;
	/**
	 * Static, so one timer is shared by every instance of this activity. startCountdown cancels
	 * whichever timer was stored last before storing a new one.
	 */
	private static CountdownTask countDownTimer;
	/**
	 * Tracks whether the bottom invest button is showing. With it, the scroll listener plays each
	 * hide or show animation once per change of direction rather than on every scroll event.
	 */
	private Boolean scrollButtonVisible = true;
	private PullDownScrollView pullDownScrollView;
	// title
	private RelativeLayout titleLayout;
	private TextView titleTv;
	private ImageButton backButton;
	private ImageButton homeButton;
	// share
	private RelativeLayout qzoneButton;
	private RelativeLayout momentsButton;
	private RelativeLayout wechatButton;
	private RelativeLayout qqButton;
	private RelativeLayout weiboButton;
	/**
	 * The share fields are filled from each successful detail response and passed to the share
	 * helpers. They stay null until the first load succeeds.
	 */
	private String shareTitle;
	private String shareContent;
	private String recommendUrl;
	private String smsUrl;
	private String sharePicUrl;
	// bottom button
	private TextView investButton;
	// scrollview
	private InformationScrollView scrollView;
	private LinearLayout tabBodyLayout;
	private LinearLayout tabTopLayout;
	private LinearLayout topViewLayout;
	// tab button
	private TextView detailTabTv;
	private TextView reportTabTv;
	private TextView ofcTabTv;
	private TextView listTabTv;
	private TextView detailTabLine;
	private TextView reportTabLine;
	private TextView ofcTabLine;
	private TextView listTabLine;
	private LinearLayout reportTabLayout;
	// fragment
	private ArrayList<Fragment> fragmentList;
	private FrameLayout fragmentContainer;
	private ItemInformationFragmentforInvestInformationActivity itemFragment;
	private ProjectReportFragment reportFragment;
	private OFCFragmentforInvestInformationActivity ofcFragment;
	private InvestmentListFragment investListFragment;

	/**
	 * Set in onCreate before initViews. Every selectTab transaction is begun from it.
	 */
	FragmentManager fragmentManager;
	// activity items
	private ItemViewHolder itemViews;
	// activity detail views
	private TextView investLimitTv;
	private TextView riskLevelTv;
	private TextView riskActionTv;
	private TextView remainLabelTv;
	private TextView remainAmountTv;
	private TextView durationLabelTv;
	private TextView countdownTv;
	private TextView valueDayLabelTv;
	private TextView valueDayTv;
	private TextView repayWayLabelTv;
	private TextView repayWayTv;
	private TextView exchangeLabelTv;
	private TextView exchangePeriodTv;
	private TextView recordsLabelTv;
	private TextView recordsTv;
	private TextView yieldLabelTv;
	private TextView yieldTv;
	private TextView rateLabelTv;
	private TextView helpTv;
	private TextView extraTv1;
	private TextView extraTv2;
	private TextView repayDayLabelTv;
	private TextView repayDayTv;
	private TextView projectNumLabelTv;
	private TextView projectNumTv;
	private LinearLayout investLimitLayout;
	private RelativeLayout riskLayout;
	private LinearLayout itemLayout;
	private LinearLayout noGuaranteeItemLayout;
	private LinearLayout renewalLayout;
	private TextView renewalDateTv;
	private View sectionDivider1;
	private View sectionDivider2;
	private View sectionDivider3;
	private View sectionDivider4;
	private View sectionDivider5;
	private View sectionDivider6;
	private View sectionDivider8;
	private View sectionDivider9;
	private View sectionDivider10;
	/**
	 * Set by fillRiskAndDates and 0 until data arrives. onClick routes the risk row by this value,
	 * so on a screen not yet loaded that tap opens the login screen.
	 */
	private int riskStatus;
	private String riskText;
	/**
	 * Set from project_status on each successful load. A tap on the bottom button starts the
	 * invest check only when this equals 2.
	 */
	private int projectStatus;
	// invest
	public String ofcId = "";
	/**
	 * Each instance has its own, created in onCreate. It delivers checkInvest results to
	 * handleInvestResult.
	 */
	private ActivityHandler uiHandler;
	/**
	 * Built while the activity is constructed on the main thread, so the no-argument Handler binds
	 * to the main looper and handleMessage can touch views. It receives every result posted by
	 * loadProjectDetail.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			// Code 100 is what the worker posts after an IOException. Such a result only refreshes
			// the pull-down timestamp and skips filling data. Any other code, success or error,
			// goes to fillProjectData, which hands non-OK codes to handleResponse.
			if (((ApiResponse) msg.obj).getCode() == 100) {
				pullDownScrollView.setUpdateTime("更新于："
						+ StringUtils.getCurrentTime());
				return;
			}
			try {
				fillProjectData(((ApiResponse) msg.obj));
				pullDownScrollView.setUpdateTime("更新于："
						+ StringUtils.getCurrentTime());
				hideLoading();
			} catch (JSONException e) {
				hideLoading();
				e.printStackTrace();
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here. fragmentManager must be set before initViews, because initViews
		// calls selectTab(0). bindClickListeners must follow initViews, because it uses the views
		// found there. getExtras() must be non-null, so the launching Intent has to carry extras.
		super.onCreate(savedInstanceState);
		// Created before any request can start, so requestInvest always finds a handler to post
		// to.
		uiHandler = new ActivityHandler(this);
		setContentView(R.layout.act_investinformation_layout);
		checkNetwork();
		fragmentManager = getFragmentManager();
		Bundle bundle = getIntent().getExtras();
		projectId = bundle.getInt("id");
		fromDebt = bundle.getInt("fromdebt", 0);
		initViews(3);
		loadProjectDetail(projectId, fromDebt);
		bindClickListeners();

	}

	/**
	 * Registers this activity as click listener for the records row, the bottom button and the
	 * five share rows. It also installs the scroll-change listener that hides or reveals the
	 * bottom button.
	 */
	private void bindClickListeners() {
		recordsTv.setOnClickListener(this);
		investButton.setOnClickListener(this);
		qqButton.setOnClickListener(this);
		wechatButton.setOnClickListener(this);
		weiboButton.setOnClickListener(this);
		momentsButton.setOnClickListener(this);
		qzoneButton.setOnClickListener(this);

		scrollView.setScrollViewListener(new ReScrollView.OnScrollChangedListener() {

			@Override
			public void onScrollChanged(ReScrollView scrollView, int l, int t,
					int oldl, int oldt) {
				int newY = t;
				int oldY = oldt;
				// A move down or no move (difference 0), with both offsets above 0, hides the
				// button; any upward move shows it again. Example: oldt 200 and t 260 hide it, and
				// a later t 240 after oldt 260 shows it. The visibility flag keeps each animation
				// from restarting on every event.
				if ((newY - oldY) >= 0 && scrollButtonVisible && newY > 0
						&& oldY > 0) {
					investButton.setVisibility(View.GONE);
					Log.e("oldY+newY", oldY + " " + newY);
					scrollButtonVisible = false;
					Animation animation = AnimationUtils.loadAnimation(
							getApplicationContext(),
							R.anim.bottom_btn_animation);
					investButton.setAnimation(animation);
				} else if ((newY - oldY) < 0 && !scrollButtonVisible) {
					investButton.setVisibility(View.VISIBLE);
					scrollButtonVisible = true;
					Animation animation = AnimationUtils.loadAnimation(
							getApplicationContext(),
							R.anim.bottom_btn_show_anmation);
					investButton.setAnimation(animation);
				}
			}
		});
	}

	/**
	 * Finds every view and wires the title bar, tabs, help row and risk row. It ends by making all
	 * nine detail sections visible, so the screen starts fully expanded until the first load
	 * decides otherwise.
	 */
	public void initViews(int mode) {
		pullDownScrollView = (PullDownScrollView) findViewById(R.id.refresh_root);
		pullDownScrollView.setRefreshListener(this);
		// The refresh header view is handed to the pull-down container, which uses it as its
		// elastic header.
		RefreshTopView refreshTopView = new RefreshTopView(this);
		pullDownScrollView.setPullDownElastic(refreshTopView);
		// dialog view
		qzoneButton = (RelativeLayout) findViewById(R.id.act_invest_relative_qzone);
		momentsButton = (RelativeLayout) findViewById(R.id.act_invest_relative_pengyou);
		wechatButton = (RelativeLayout) findViewById(R.id.act_invest_relative_weixin);
		qqButton = (RelativeLayout) findViewById(R.id.act_invest_relative_qq);
		weiboButton = (RelativeLayout) findViewById(R.id.act_invest_relative_weibo);
		// title bar
		titleLayout = (RelativeLayout) findViewById(R.id.title_invest_information);
		titleTv = (TextView) titleLayout.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
		titleTv.setText("项目详情");
		backButton.setVisibility(View.VISIBLE);
		homeButton.setVisibility(View.INVISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				InvestInformationActivity.this.finish();

			}

		});
		// bottom button
		investButton = (TextView) findViewById(R.id.act_investinformation_tvbtn);
		// info views
		itemLayout = (LinearLayout) findViewById(R.id.act_invest_information_item);
		noGuaranteeItemLayout = (LinearLayout) findViewById(R.id.act_invest_information_noguarantee_item);
		investLimitLayout = (LinearLayout) findViewById(R.id.act_investinformation_invest_limit_ll);
		investLimitTv = (TextView) findViewById(R.id.act_investinformation_invest_limit);
		riskLayout = (RelativeLayout) findViewById(R.id.act_investinformation_risk_rl);
		riskLevelTv = (TextView) findViewById(R.id.act_investinformation_risk_level);
		riskActionTv = (TextView) findViewById(R.id.act_investinformation_risk_btn);
		remainLabelTv = (TextView) findViewById(R.id.act_investinformation_tv_ll11);
		remainAmountTv = (TextView) findViewById(R.id.act_investinformation_tv_ll12);
		durationLabelTv = (TextView) findViewById(R.id.act_investinformation_tv_ll21);
		countdownTv = (TextView) findViewById(R.id.act_investinformation_tv_ll22);
		valueDayLabelTv = (TextView) findViewById(R.id.act_investinformation_tv_ll31);
		valueDayTv = (TextView) findViewById(R.id.act_investinformation_tv_ll32);
		repayWayLabelTv = (TextView) findViewById(R.id.act_investinformation_tv_ll41);
		repayWayTv = (TextView) findViewById(R.id.act_investinformation_tv_ll42);
		exchangeLabelTv = (TextView) findViewById(R.id.act_investinformation_tv_ll51);
		exchangePeriodTv = (TextView) findViewById(R.id.act_investinformation_tv_ll52);
		recordsLabelTv = (TextView) findViewById(R.id.act_investinformation_tv_ll61);
		recordsTv = (TextView) findViewById(R.id.act_investinformation_tv_ll62);
		rateLabelTv = (TextView) findViewById(R.id.act_investinformation_tv_ll71);
		helpTv = (TextView) findViewById(R.id.act_investinformation_tv_ll72);
		helpTv.setOnClickListener(this);
		extraTv1 = (TextView) findViewById(R.id.act_investinformation_tv_ll73);
		extraTv2 = (TextView) findViewById(R.id.act_investinformation_tv_ll74);
		yieldLabelTv = (TextView) findViewById(R.id.act_investinformation_tv_ll81);
		yieldTv = (TextView) findViewById(R.id.act_investinformation_tv_ll82);
		repayDayLabelTv = (TextView) findViewById(R.id.act_investinformation_tv_ll91);
		repayDayTv = (TextView) findViewById(R.id.act_investinformation_tv_ll92);
		projectNumLabelTv = (TextView) findViewById(R.id.act_investinformation_tv_ll101);
		projectNumTv = (TextView) findViewById(R.id.act_investinformation_tv_ll102);
		sectionDivider1 = findViewById(R.id.act_invest_information_view1);
		sectionDivider2 = findViewById(R.id.act_invest_information_view2);
		sectionDivider3 = findViewById(R.id.act_invest_information_view3);
		sectionDivider4 = findViewById(R.id.act_invest_information_view4);
		sectionDivider5 = findViewById(R.id.act_invest_information_view5);
		sectionDivider6 = findViewById(R.id.act_invest_information_view6);
		sectionDivider8 = findViewById(R.id.act_invest_information_view8);
		sectionDivider9 = findViewById(R.id.act_invest_information_view9);
		sectionDivider10 = findViewById(R.id.act_invest_information_view10);
		// renewal view
		renewalLayout = (LinearLayout) findViewById(R.id.act_invest_information_renewal);
		renewalDateTv = (TextView) findViewById(R.id.act_invest_information_renewal_date);
		// tabs
		detailTabTv = (TextView) findViewById(R.id.act_investinformation_blue_tv41);
		reportTabTv = (TextView) findViewById(R.id.act_investinformation_blue_tv42);
		ofcTabTv = (TextView) findViewById(R.id.act_investinformation_blue_tv43);
		listTabTv = (TextView) findViewById(R.id.act_investinformation_blue_tv44);
		detailTabLine = (TextView) findViewById(R.id.act_investinformation_blue_tv45);
		reportTabLine = (TextView) findViewById(R.id.act_investinformation_blue_tv46);
		ofcTabLine = (TextView) findViewById(R.id.act_investinformation_blue_tv47);
		listTabLine = (TextView) findViewById(R.id.act_investinformation_blue_tv48);
		reportTabLayout = (LinearLayout) findViewById(R.id.act_investinformation_blue_tv46_ll);
		detailTabTv.setOnClickListener(this);
		reportTabTv.setOnClickListener(this);
		ofcTabTv.setOnClickListener(this);
		listTabTv.setOnClickListener(this);
		// Runs before the scroll view is looked up. This works because selectTab touches only the
		// tab views and fragmentManager.
		selectTab(0);
		// scrollview
		scrollView = (InformationScrollView) findViewById(R.id.act_invest_information_sv);
		tabBodyLayout = (LinearLayout) findViewById(R.id.ll_tabView);
		tabTopLayout = (LinearLayout) findViewById(R.id.ll_tabTopView);
		topViewLayout = (LinearLayout) findViewById(R.id.tv_topView);
		scrollView.setOnScrollListener(this);
		investLimitLayout.setOnClickListener(this);
		riskLayout.setOnClickListener(this);

		setSectionsVisible(true, true, true, true, true, true, true, true, true);
	}

	/**
	 * Replaces itemViews with a fresh holder built over the given card layout. Type 1 binds the
	 * guarantor and leader views as well as the shared ones. Type 2 leaves guaranteeTv,
	 * leaderLayout and leaderTv null, and any other type binds only the common views at the top.
	 * Callers may use only the fields bound for the type they passed.
	 */
	private void bindItemViews(View view, int type) {
		// Generic type
		itemViews = new ItemViewHolder();
		itemViews.propertyTv = (TextView) view.findViewById(R.id.item_invest_tv_1);
		itemViews.categoryTv = (TextView) view.findViewById(R.id.item_invest_tv_2);
		itemViews.nameTv = (TextView) view.findViewById(R.id.item_invest_tv_3);
		itemViews.nameTv.setMaxEms(100);
		itemViews.hiddenLayout = (LinearLayout) view
				.findViewById(R.id.item_invest_ll_hiddle);
		// Both the hidden sub-layout here and the card's own invest button below are set GONE on
		// this screen. The activity's bottom button is the one wired to requestInvest.
		itemViews.hiddenLayout.setVisibility(View.GONE);
		itemViews.progressView = (SpringProgressView) view
				.findViewById(R.id.progressBar);
		itemViews.progressTv = (TextView) view.findViewById(R.id.tv_progressbar);
		itemViews.projectIv = (ImageView) view.findViewById(R.id.item_invest_iv);
		// there is two types of items so we are using the type to bind
		// different views
		if (type == 1) {
			// Type1 bindView which has a guarantor
			itemViews.guaranteeTv = (TextView) view.findViewById(R.id.item_invest_tv_4);
			itemViews.durationTv = (TextView) view
					.findViewById(R.id.item_invest_tv_timeline);
			itemViews.amountTv = (TextView) view
					.findViewById(R.id.item_invest_tv_money);
			itemViews.star1Tv = (TextView) view.findViewById(R.id.star_1);
			itemViews.star2Tv = (TextView) view.findViewById(R.id.star_2);
			itemViews.star3Tv = (TextView) view.findViewById(R.id.star_3);
			itemViews.star4Tv = (TextView) view.findViewById(R.id.star_4);
			itemViews.star5Tv = (TextView) view.findViewById(R.id.star_5);
			itemViews.investNowTv = (TextView) view
					.findViewById(R.id.item_invest_btn_now);
			itemViews.rightBottomLayout = (LinearLayout) view.findViewById(R.id.rl_right_bottom);
			itemViews.investNowTv.setVisibility(View.GONE);
			itemViews.leaderLayout = (LinearLayout) view.findViewById(R.id.item_invest_ll_leader);
			itemViews.leaderTv = (TextView) view.findViewById(R.id.item_invest_tv_leader);
			itemViews.rateTv = (TextView) view.findViewById(R.id.tv_case21);
			itemViews.rateUnitTv = (TextView) view.findViewById(R.id.tv_case22);
		} else if (type == 2) {
			// Type2 bindView without guarantor
			itemViews.durationTv = (TextView) view
					.findViewById(R.id.item_invest_tv_timeline);
			itemViews.amountTv = (TextView) view
					.findViewById(R.id.item_invest_tv_money);
			itemViews.star1Tv = (TextView) view.findViewById(R.id.star_1);
			itemViews.star2Tv = (TextView) view.findViewById(R.id.star_2);
			itemViews.star3Tv = (TextView) view.findViewById(R.id.star_3);
			itemViews.star4Tv = (TextView) view.findViewById(R.id.star_4);
			itemViews.star5Tv = (TextView) view.findViewById(R.id.star_5);
			itemViews.investNowTv = (TextView) view
					.findViewById(R.id.item_invest_btn_now);
			itemViews.rightBottomLayout = (LinearLayout) view.findViewById(R.id.rl_right_bottom);
			itemViews.investNowTv.setVisibility(View.GONE);
			itemViews.rateTv = (TextView) view.findViewById(R.id.tv_case21);
			itemViews.rateUnitTv = (TextView) view.findViewById(R.id.tv_case22);
		}
	}

	private void scrollToTop() {
		// Looks the scroll view up again, then smoothly scrolls it to the fixed vertical offset
		// 1000.
		scrollView = (InformationScrollView) findViewById(R.id.act_invest_information_sv);
		scrollView.smoothScrollTo(0, 1000);
	}

	/* Load Data from Internet */
	private void loadProjectDetail(final int projectId, final int fromDebt) {
		// Shows the loading indicator, then runs the network call on a new thread so it stays off
		// the main thread. Every outcome except a JSONException posts one message to
		// messageHandler.
		showLoading();
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject result = new JSONObject(
							ProjectApi.getProjectDetail(projectId, fromDebt));
					Log.e(pageName, result.toString());
					Message msg = new Message();
					// result_code must be present. On success the response carries result_object,
					// otherwise result_message; if either key is missing, the JSONException branch
					// runs instead of posting.
					if (result.getInt("result_code") == AppUtils.STATUS_OK) {
						msg.obj = new ApiResponse(result
								.getInt("result_code"), result
								.getJSONObject("result_object"));
					} else {
						msg.obj = new ApiResponse(result
								.getInt("result_code"), result
								.getString("result_message"));
					}
					messageHandler.sendMessage(msg);
				} catch (IOException e) {
					Message msg = new Message();
					// A response with code 100 tells messageHandler to update only the timestamp.
					msg.obj = new ApiResponse(100);
					messageHandler.sendMessage(msg);
					hideLoading();
					e.printStackTrace();
				} catch (JSONException e) {
					// A JSONException posts no message, so the timestamp stays as it was.
					hideLoading();
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Runs on the main thread from messageHandler. For a STATUS_OK response it stores the share
	 * data and status, toggles the report tab, picks one of two summary cards, fills the card,
	 * sets the bottom button, then calls fillRiskAndDates and loads the picture. Any other code
	 * goes to handleResponse. getString and getInt throw JSONException for a missing key while
	 * optString returns an empty string, so fields read with getString or getInt must be present
	 * and invest_leader may be absent.
	 */
	private void fillProjectData(ApiResponse response) throws JSONException {
		if (response.getCode() == AppUtils.STATUS_OK) {
			sharePicUrl = response.getData().getString("share_pic");
			shareTitle = response.getData().getString("share_title");
			recommendUrl = response.getData().getString("recommend_url");
			shareContent = response.getData().getString("share_content");
			smsUrl = response.getData().getString("sms_url");
			recordsTv.setText("该借款人全部融资记录");
			projectStatus = response.getData().getInt("project_status");
			// A finance_report_show of 0 hides the report tab text, its underline and its
			// container. Any other value shows all three.
			if (response.getData().getInt("finance_report_show") == 0) {
				reportTabLine.setVisibility(View.GONE);
				reportTabTv.setVisibility(View.GONE);
				reportTabLayout.setVisibility(View.GONE);
			} else {
				reportTabLine.setVisibility(View.VISIBLE);
				reportTabTv.setVisibility(View.VISIBLE);
				reportTabLayout.setVisibility(View.VISIBLE);
			}
			// The guarantor card (type 1) is chosen when either the guarantee or the lead-investor
			// text is non-empty. Example: an empty guarantee with a leader named still uses type
			// 1; the guarantee view is then hidden below while the leader row shows.
			if (!StringUtils.isEmpty(response.getData().getString("project_guarantee"))
					|| !StringUtils.isEmpty(response.getData().optString(
							"invest_leader"))) {
				itemLayout.setVisibility(View.VISIBLE);
				noGuaranteeItemLayout.setVisibility(View.GONE);
				bindItemViews(itemLayout, 1);
				String strLeader = response.getData().optString("invest_leader");
				if (StringUtils.isEmpty(strLeader)) {
					itemViews.leaderLayout.setVisibility(View.GONE);
				} else {
					itemViews.leaderLayout.setVisibility(View.VISIBLE);
					itemViews.leaderTv.setText(strLeader);
				}
				itemViews.guaranteeTv.setText(response.getData().getString(
						"project_guarantee"));
				if (StringUtils.isEmpty(response.getData().getString(
						"project_guarantee"))) {
					itemViews.guaranteeTv.setVisibility(View.GONE);
				} else {
					itemViews.guaranteeTv.setVisibility(View.VISIBLE);
				}
			} else {
				itemLayout.setVisibility(View.GONE);
				noGuaranteeItemLayout.setVisibility(View.VISIBLE);
				bindItemViews(noGuaranteeItemLayout, 2);
			}
			// The bar runs on a 0–100 scale and takes project_progress_bar as is. The separate
			// project_progress string is only its label.
			itemViews.progressView.setMaxCount(100);
			itemViews.progressView.setCurrentCount(response.getData().getInt(
					"project_progress_bar"));
			itemViews.progressTv.setText(response.getData().getString(
					"project_progress"));
			// Colour bands are red below 50, orange from 50 to 74, and green from 75 up. For
			// example, 60 gives orange. Because the value is an int, every value falls in exactly
			// one band.
			if (response.getData().getInt("project_progress_bar") < 50) {
				itemViews.progressTv.setTextColor(AppUtils.COLOR_RED);
			} else if (response.getData().getInt("project_progress_bar") >= 50
					&& response.getData().getInt("project_progress_bar") < 75) {
				itemViews.progressTv.setTextColor(AppUtils.COLOR_ORANGE);
			} else if (response.getData().getInt("project_progress_bar") >= 75) {
				itemViews.progressTv.setTextColor(AppUtils.COLOR_GREEN);
			}

			// Property codes 1–8 each set a one-character label. Any other code leaves whatever
			// text the card already had.
			switch (response.getData().getInt("project_property")) {
			case 1:
				itemViews.propertyTv.setText("保");
				break;
			case 2:
				itemViews.propertyTv.setText("净");
				break;
			case 3:
				itemViews.propertyTv.setText("押");
				break;
			case 4:
				itemViews.propertyTv.setText("供");
				break;
			case 5:
				itemViews.propertyTv.setText("理");
				break;
			case 6:
				itemViews.propertyTv.setText("筹");
				break;
			case 7:
				itemViews.propertyTv.setText("租");
				break;
			case 8:
				itemViews.propertyTv.setText("信");
				break;
			default:
				break;
			}

			// Category codes 1–15 set a label and a matching background. Any other code clears the
			// label but keeps the previous background.
			switch (response.getData().getInt("project_category")) {
			case 1:
				itemViews.categoryTv.setText("乐农业");
				itemViews.categoryTv
						.setBackgroundResource(R.drawable.item_textview_geoponics);
				break;
			case 2:
				itemViews.categoryTv.setText("乐建材");
				itemViews.categoryTv
						.setBackgroundResource(R.drawable.item_textview_building);
				break;
			case 3:
				itemViews.categoryTv.setText("乐文创");
				itemViews.categoryTv
						.setBackgroundResource(R.drawable.item_textview_winchance);
				break;
			case 4:
				itemViews.categoryTv.setText("乐房产");
				itemViews.categoryTv.setBackgroundResource(R.drawable.item_textview_house);
				break;
			case 5:
				itemViews.categoryTv.setText("乐能源");
				itemViews.categoryTv
						.setBackgroundResource(R.drawable.item_textview_energy);
				break;
			case 6:
				itemViews.categoryTv.setText("乐餐饮");
				itemViews.categoryTv.setBackgroundResource(R.drawable.item_textview_food);
				break;
			case 7:
				itemViews.categoryTv.setText("乐金融");
				itemViews.categoryTv
						.setBackgroundResource(R.drawable.item_textview_banking);
				break;
			case 8:
				itemViews.categoryTv.setText("乐商业");
				itemViews.categoryTv
						.setBackgroundResource(R.drawable.item_textview_business);
				break;
			case 9:
				itemViews.categoryTv.setText("乐保理");
				itemViews.categoryTv
						.setBackgroundResource(R.drawable.item_textview_factoring);
				break;
			case 10:
				itemViews.categoryTv.setText("乐众筹");
				itemViews.categoryTv
						.setBackgroundResource(R.drawable.item_textview_allchips);
				break;
			case 11:
				itemViews.categoryTv.setText("乐工贸");
				itemViews.categoryTv
						.setBackgroundResource(R.drawable.item_textview_industryandtrade);
				break;
			case 12:
				itemViews.categoryTv.setText("乐融租");
				itemViews.categoryTv
						.setBackgroundResource(R.drawable.item_textview_financial_lease);
				break;
			case 13:
				itemViews.categoryTv.setText("新乐贷");
				itemViews.categoryTv
						.setBackgroundResource(R.drawable.item_textview_credit);
				break;
			case 14:
				itemViews.categoryTv.setText("乐消费");
				itemViews.categoryTv
						.setBackgroundResource(R.drawable.item_textview_consumption);
				break;
			case 15:
				itemViews.categoryTv.setText("乐汽车");
				itemViews.categoryTv.setBackgroundResource(R.drawable.item_textview_car);
				break;
			default:
				itemViews.categoryTv.setText("");
				break;
			}

			itemViews.nameTv.setText(response.getData().getString("project_name"));

			// The credit level is doubled and truncated, which gives half-star steps: each full
			// unit lights a star and a remaining half shows a middle star. Example: 3.5 becomes 7,
			// giving three lit, one half and one dark; 2.7 becomes 5, giving two lit and one half.
			// A result outside 0–10 matches no case and leaves the stars as they were.
			switch ((int) (response.getData().getDouble("project_credit_level") * 2)) {
			case 0:
				itemViews.star1Tv.setBackgroundResource(R.mipmap.star_night);
				itemViews.star2Tv.setBackgroundResource(R.mipmap.star_night);
				itemViews.star3Tv.setBackgroundResource(R.mipmap.star_night);
				itemViews.star4Tv.setBackgroundResource(R.mipmap.star_night);
				itemViews.star5Tv.setBackgroundResource(R.mipmap.star_night);
				break;
			case 1:
				itemViews.star1Tv.setBackgroundResource(R.mipmap.star_middle);
				itemViews.star2Tv.setBackgroundResource(R.mipmap.star_night);
				itemViews.star3Tv.setBackgroundResource(R.mipmap.star_night);
				itemViews.star4Tv.setBackgroundResource(R.mipmap.star_night);
				itemViews.star5Tv.setBackgroundResource(R.mipmap.star_night);
				break;
			case 2:
				itemViews.star1Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star2Tv.setBackgroundResource(R.mipmap.star_night);
				itemViews.star3Tv.setBackgroundResource(R.mipmap.star_night);
				itemViews.star4Tv.setBackgroundResource(R.mipmap.star_night);
				itemViews.star5Tv.setBackgroundResource(R.mipmap.star_night);
				break;
			case 3:
				itemViews.star1Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star2Tv.setBackgroundResource(R.mipmap.star_middle);
				itemViews.star3Tv.setBackgroundResource(R.mipmap.star_night);
				itemViews.star4Tv.setBackgroundResource(R.mipmap.star_night);
				itemViews.star5Tv.setBackgroundResource(R.mipmap.star_night);
				break;
			case 4:
				itemViews.star1Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star2Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star3Tv.setBackgroundResource(R.mipmap.star_night);
				itemViews.star4Tv.setBackgroundResource(R.mipmap.star_night);
				itemViews.star5Tv.setBackgroundResource(R.mipmap.star_night);
				break;
			case 5:
				itemViews.star1Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star2Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star3Tv.setBackgroundResource(R.mipmap.star_middle);
				itemViews.star4Tv.setBackgroundResource(R.mipmap.star_night);
				itemViews.star5Tv.setBackgroundResource(R.mipmap.star_night);
				break;
			case 6:
				itemViews.star1Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star2Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star3Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star4Tv.setBackgroundResource(R.mipmap.star_night);
				itemViews.star5Tv.setBackgroundResource(R.mipmap.star_night);
				break;
			case 7:
				itemViews.star1Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star2Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star3Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star4Tv.setBackgroundResource(R.mipmap.star_middle);
				itemViews.star5Tv.setBackgroundResource(R.mipmap.star_night);
				break;
			case 8:
				itemViews.star1Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star2Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star3Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star4Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star5Tv.setBackgroundResource(R.mipmap.star_night);
				break;
			case 9:
				itemViews.star1Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star2Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star3Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star4Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star5Tv.setBackgroundResource(R.mipmap.star_middle);
				break;
			case 10:
				itemViews.star1Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star2Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star3Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star4Tv.setBackgroundResource(R.mipmap.star_light);
				itemViews.star5Tv.setBackgroundResource(R.mipmap.star_light);
				break;
			}
			// Sets the bottom button's text and colour for each status code 1–14. Status 5
			// replaces its fixed text with project_button_text, and status 10 changes only the
			// text, keeping the previous background. Codes outside 1–14 leave the button
			// unchanged. Only status 2 makes a tap do anything (see onClick).
			switch (response.getData().getInt("project_status")) {
				case 1:
					investButton.setText("即将开始");
					investButton.setBackgroundResource(R.color.progress_orange);
					break;
				case 2:
					investButton.setText("立即出借");
					investButton.setBackgroundResource(R.color.blue_common);
					break;
				case 3:
					investButton.setText("融资复核");
					investButton.setBackgroundResource(R.color.progress_orange);
					break;
				case 4:
					investButton.setText("融资取消");
					investButton.setBackgroundResource(R.color.black20);
					break;
				case 5:
					investButton.setText("融资成功");
					investButton.setBackgroundResource(R.color.progress_green);
					investButton.setText(response.getData().getString("project_button_text"));
					break;
				case 6:
					investButton.setText("逾期处理");
					investButton.setBackgroundResource(R.color.black20);
					break;
				case 7:
					investButton.setText("逾期处理，部分还款");
					investButton.setBackgroundResource(R.color.black20);
					break;
				case 8:
					investButton.setText("风险预警");
					investButton.setBackgroundResource(R.color.warning_red);
					break;
				case 9:
					investButton.setText("项目完成");
					investButton.setBackgroundResource(R.color.progress_green);
					break;
				case 10:
					investButton.setText("立即受让");
					break;
				case 11:
					investButton.setText("预约已满");
					investButton.setBackgroundResource(R.color.progress_green);
					break;
				case 12:
					investButton.setText("预约出借");
					investButton.setBackgroundResource(R.color.blue_common);
					break;
				case 13:
					investButton.setText("已出借");
					investButton.setBackgroundResource(R.color.progress_green);
					break;
				case 14:
					investButton.setText("展期中");
					investButton.setBackgroundResource(R.color.progress_green);
					break;
			}
			itemViews.durationTv.setText(response.getData().getString("project_duration"));
			itemViews.amountTv.setText(response.getData().getString("project_amount"));
			itemViews.rateTv.setVisibility(View.VISIBLE);
			// The size 16 is in scaled pixels, the unit TextView.setTextSize(float) uses.
			itemViews.rateTv.setTextSize(16);
			itemViews.rateUnitTv.setVisibility(View.VISIBLE);
			itemViews.rateTv.setText(response.getData().getString("project_rate"));
			// A bad date string stops fillRiskAndDates at startCountdown, so the rows it fills
			// after the countdown keep their old values, but the picture below still loads. A
			// JSONException from there still propagates up to messageHandler.
			try {
				fillRiskAndDates(response);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			String strPic = response.getData().getString("project_pic_url");
			// An empty URL leaves the previous image in place. Otherwise Picasso loads the picture
			// into the card image asynchronously.
			if (!StringUtils.isEmpty(strPic)) {
				Picasso.with(this).load(strPic).into(itemViews.projectIv);
			}

		} else {
			handleResponse(response);
		}
	}

	private void requestInvest() {
		// Checks on a worker thread whether the user may invest in projectId and posts the outcome
		// to uiHandler; its weak reference lets an activity that has since been collected drop the
		// result. A success builds a response holding only its code, and a failure also carries
		// result_message. An exception posts nothing, so handleInvestResult does not run and only
		// the loading indicator is hidden.
		showLoading();
		new Thread(new Runnable() {

			public void run() {
				try {
					JSONObject result = new JSONObject(
							ProjectApi.checkInvest(projectId));
					Log.e(pageName, result.toString());
					Message msg = new Message();
					if (result.getInt("result_code") == AppUtils.STATUS_OK) {
						msg.obj = new ApiResponse(result
								.getInt("result_code"));
					} else {
						msg.obj = new ApiResponse(result
								.getInt("result_code"), result
								.getString("result_message"));
					}
					uiHandler.sendMessage(msg);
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

	private void handleInvestResult(ApiResponse response) {
		// Runs on the main thread through ActivityHandler and hides the loading indicator first,
		// whatever the outcome.
		hideLoading();
		// requestInvest posts code 0 on success, but this branch opens the amount screen only when
		// the code equals AppUtils.STATUS_OK. Every other code goes to handleResponse.
		if (response.getCode() == AppUtils.STATUS_OK) {
			// The amount screen receives the project id and the current ofcId as the "id" and
			// "ofc_id" extras.
			Bundle bundle = new Bundle();
			Intent intent = new Intent(this, InputAmountActivity.class);
			bundle.putInt("id", projectId);
			bundle.putString("ofc_id", ofcId);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			handleResponse(response);
		}
	}

	/* Handle Click Event */
	@Override
	public void onClick(View v) {
		// Runs on every click, share row or not, so the share helper is bound to this activity
		// before any share call below.
		ShareHelper.init(this);
		switch (v.getId()) {
		case R.id.act_investinformation_invest_limit_ll:
			// 投资额度
			Intent intent1 = new Intent(this, AboutEvvolinActivity.class);
			Bundle bundle1 = new Bundle();
			bundle1.putInt("index", 8);
			intent1.putExtras(bundle1);
			startActivity(intent1);
			break;
		case R.id.act_investinformation_risk_rl:
			// riskStatus comes from the last load: 0 opens login, 1 opens the risk assessment
			// flagged as a first time, and 2 opens MyMeansActivity at index 2. Other values do
			// nothing.
			switch (riskStatus) {
			case 0:
				Intent intent3 = new Intent(this, LoginActivity.class);
				startActivity(intent3);
				break;
			case 1:
				Intent intent4 = new Intent(this,
						MymeansRiskassessmentActivity.class);
				Bundle bundle4 = new Bundle();
				bundle4.putBoolean("isFirstTime", true);
				intent4.putExtras(bundle4);
				startActivity(intent4);
				break;
			case 2:
				Intent intent5 = new Intent(this, MyMeansActivity.class);
				Bundle bundle5 = new Bundle();
				bundle5.putInt("index", 2);
				intent5.putExtras(bundle5);
				startActivity(intent5);
				break;
			}
			break;
		case R.id.act_investinformation_tv_ll62:
			Intent intent6 = new Intent(this, OtherProjectsActivity.class);
			Bundle bundle6 = new Bundle();
			bundle6.putInt("id", projectId);
			intent6.putExtras(bundle6);
			startActivity(intent6);
			break;
		case R.id.act_investinformation_tvbtn:
			// Only projectStatus 2 starts the invest check. Taps in any other status, including 0
			// before data loads, are ignored.
			switch (projectStatus) {
			case 2:
				requestInvest();
				break;
			}
			break;
		// The four tab labels map to indexes 0–3 in selectTab: detail, report, ofc and list
		// fragments.
		case R.id.act_investinformation_blue_tv41:
			selectTab(0);
			break;
		case R.id.act_investinformation_blue_tv42:
			selectTab(1);
			break;
		case R.id.act_investinformation_blue_tv43:
			selectTab(2);
			break;
		case R.id.act_investinformation_blue_tv44:
			selectTab(3);
			break;
		// The share rows pass the share fields from the last successful load, or null values
		// before one has arrived.
		case R.id.act_invest_relative_qzone:
			ShareHelper.shareWebPage(SHARE_MEDIA.QZONE, shareContent, sharePicUrl, shareTitle, recommendUrl);
			break;
		case R.id.act_invest_relative_weibo:
			shareToWeibo();
			break;
		case R.id.act_invest_relative_pengyou:
			ShareHelper.shareWebPage(SHARE_MEDIA.WEIXIN_CIRCLE, shareContent, sharePicUrl, shareTitle, recommendUrl);
			break;
		case R.id.act_invest_relative_weixin:
			ShareHelper.shareWebPage(SHARE_MEDIA.WEIXIN, shareContent, sharePicUrl, shareTitle, recommendUrl);
			break;
		case R.id.act_invest_relative_qq:
			ShareHelper.shareWebPage(SHARE_MEDIA.QQ, shareContent, sharePicUrl, shareTitle, recommendUrl);
			break;
		case R.id.act_investinformation_tv_ll72:
			AppUtils.showCallDialog(this, helpTv);
			break;
		default:
			break;
		}
	}

	/**
	 * On Build.VERSION_CODES.M and later, it first asks for PermissionUtil.allPermissions through
	 * BaseActivity.requestPermissions. It shares only in onGranted, and a denial shows a toast
	 * instead. On earlier releases it shares directly.
	 */
	private void shareToWeibo() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(PermissionUtil.allPermissions, false,
					new BaseActivity.PermissionCallback() {
						@Override
						public void onDenied() {
							Toast.makeText(InvestInformationActivity.this, "微博分享需要权限，请同意后分享", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onGranted() {
							ShareHelper.shareSinaWebPage(shareContent, sharePicUrl, shareTitle, recommendUrl );
						}
					});
		} else {
			ShareHelper.shareSinaWebPage(shareContent, sharePicUrl, shareTitle, recommendUrl );
		}
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every activity result to UMShareAPI so the share SDK can complete callbacks
		// from the apps it launched.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Static and holding only a WeakReference, so a pending invest result does not keep a finished
	 * activity reachable. It is created in onCreate on the main thread, so its messages run on the
	 * main looper.
	 */
	static class ActivityHandler extends Handler {
		WeakReference<InvestInformationActivity> activity;

		ActivityHandler(InvestInformationActivity activity) {
			this.activity = new WeakReference<InvestInformationActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			InvestInformationActivity target = activity.get();
			// the activity may already have been collected
			if (target != null) {
				target.handleInvestResult(((ApiResponse) msg.obj));
			}
		}
	}

	/**
	 * Inner class, so each tick writes to the owning activity's countdownTv and checks whether
	 * that activity is finishing. startCountdown creates it with a 1000 ms interval.
	 */
	class CountdownTask extends CountDownTimerBase {

		public CountdownTask(long millisInFuture, long countDownInterval) {

			super(millisInFuture, countDownInterval);

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Once the activity is finishing, the timer cancels itself instead of updating a
			// closing screen.
			if (InvestInformationActivity.this.isFinishing()) {
				cancel();
			} else {
				// Splits the remaining time with integer division: 86,400,000 ms per day,
				// 3,600,000 per hour and 60,000 per minute. Example: 90,061,000 ms gives 1 day;
				// the remainder 3,661,000 gives 1 hour; the remainder 61,000 gives 1 minute; then
				// 1 second is left.
				long day = millisUntilFinished / (1000 * 24 * 60 * 60);
				long hour = (millisUntilFinished - day * (1000 * 24 * 60 * 60))
						/ (1000 * 60 * 60);
				long min = (millisUntilFinished - day
						* (1000 * 24 * 60 * 60) - hour * (1000 * 60 * 60))
						/ (1000 * 60);
				long s = (millisUntilFinished - day * (1000 * 24 * 60 * 60)
						- hour * (1000 * 60 * 60) - min * (1000 * 60)) / 1000;
				countdownTv.setText(day + "天" + hour + "小时" + min + "分" + s
						+ "秒");
			}
		}

		@Override
		public void onFinish() {
			countdownTv.setText("0天0小时0分0秒");
		}
	}

	// 往 _tabBody 中填充相应的视图;
	public void selectTab(int index) {
		// Every call restyles all tabs as unselected and hides each fragment already created. It
		// then highlights the chosen tab and shows its fragment, creating it and adding it to the
		// shared frame on first use. Fragments are kept once created, so switching back shows the
		// same instance. An index outside 0–3 hides everything and commits with no tab
		// highlighted.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		resetTabStyles();
		hideAllFragments(transaction);
		switch (index) {
		case 0:
			detailTabTv.setTextColor(getResources().getColor(
					R.color.black80));
			detailTabLine.setBackgroundResource(R.color.blue_common);
			if (itemFragment == null) {
				itemFragment = new ItemInformationFragmentforInvestInformationActivity();
				transaction
						.add(R.id.act_invest_information_framelayout, itemFragment);
			} else {
				transaction.show(itemFragment);
			}
			break;
		case 1:
			reportTabTv.setTextColor(getResources().getColor(R.color.black80));
			reportTabLine.setBackgroundResource(R.color.blue_common);
			if (reportFragment == null) {
				reportFragment = new ProjectReportFragment();
				transaction.add(R.id.act_invest_information_framelayout, reportFragment);
			} else {
				transaction.show(reportFragment);
			}
			break;
		case 2:
			ofcTabTv.setTextColor(getResources().getColor(R.color.black80));
			ofcTabLine.setBackgroundResource(R.color.blue_common);
			if (ofcFragment == null) {
				ofcFragment = new OFCFragmentforInvestInformationActivity();
				transaction.add(R.id.act_invest_information_framelayout, ofcFragment);
			} else {
				transaction.show(ofcFragment);
			}
			break;
		case 3:
			listTabTv.setTextColor(getResources().getColor(R.color.black80));
			listTabLine.setBackgroundResource(R.color.blue_common);
			if (investListFragment == null) {
				investListFragment = new InvestmentListFragment();
				transaction.add(R.id.act_invest_information_framelayout, investListFragment);
			} else {
				transaction.show(investListFragment);
			}
			break;

		default:
			break;
		}
		transaction.commit();
	}

	// Resets every tab to the unselected colours
	public void resetTabStyles() {
		// selectTab relies on this to clear the previous highlight, because it sets colours only
		// on the chosen tab.
		detailTabTv.setTextColor(getResources().getColor(R.color.blue_common));
		reportTabTv.setTextColor(getResources().getColor(R.color.blue_common));
		ofcTabTv.setTextColor(getResources().getColor(R.color.blue_common));
		listTabTv.setTextColor(getResources().getColor(R.color.blue_common));
		detailTabLine.setBackgroundResource(R.color.white);
		reportTabLine.setBackgroundResource(R.color.white);
		ofcTabLine.setBackgroundResource(R.color.white);
		listTabLine.setBackgroundResource(R.color.white);
	}

	// 页面scroll
	@Override
	public void onScroll(int scrollY) {
		// Pins the tab header. Once scrollY reaches tabBodyLayout's top, topViewLayout moves into
		// tabTopLayout, and scrolling back above that point moves it back. Example: with the
		// body's top at 600, scrollY 650 pins it and 300 returns it. The parent checks stop the
		// move from repeating on every event and avoid adding a view that still has a parent,
		// which Android rejects with IllegalStateException.
		int top = tabBodyLayout.getTop();
		if (scrollY > 0 && scrollY >= top) {
			if (topViewLayout.getParent() != tabTopLayout) {
				tabBodyLayout.removeView(topViewLayout);
				tabTopLayout.addView(topViewLayout);
			}
		} else {
			if (topViewLayout.getParent() != tabBodyLayout) {
				tabTopLayout.removeView(topViewLayout);
				tabBodyLayout.addView(topViewLayout);
			}
		}
	}

	@Override
	public void onRefresh(PullDownScrollView view) {
		// A pull-down reload runs the same fetch as onCreate. messageHandler sets the update time
		// when the result returns.
		loadProjectDetail(projectId, fromDebt);
	}

	private void hideAllFragments(FragmentTransaction transaction) {
		// Adds a hide to the caller's transaction for each fragment created so far. Tabs never
		// opened are skipped, so on the first call nothing is hidden.
		if (itemFragment != null) {
			transaction.hide(itemFragment);
		}
		if (reportFragment != null) {
			transaction.hide(reportFragment);
		}
		if (ofcFragment != null) {
			transaction.hide(ofcFragment);
		}
		if (investListFragment != null) {
			transaction.hide(investListFragment);
		}
	}

	/**
	 * Fills the risk row, the detail rows and the countdown from the same response, then decides
	 * which sections show. The statements run in order, so a JSONException or ParseException
	 * leaves the later rows untouched.
	 */
	private void fillRiskAndDates(ApiResponse response) throws JSONException,
			ParseException {
		investLimitTv.setText(response.getData().getString("risk_level"));
		riskStatus = response.getData().getInt("risk_status");
		riskText = response.getData().getString("risk_text");
		// riskStatus 0 shows the risk text in dark green with no action label. Values 1 and 2 show
		// it in orange with different action labels. Other values leave the row as it was.
		switch (riskStatus) {
		case 0:
			riskLevelTv.setText(riskText);
			riskLevelTv.setTextColor(AppUtils.COLOR_DARK_GREEN);
			riskActionTv.setText("");
			break;
		case 1:
			riskLevelTv.setText(riskText);
			riskLevelTv.setTextColor(AppUtils.COLOR_ORANGE);
			riskActionTv.setText("立即测评");
			break;
		case 2:
			riskLevelTv.setText(riskText);
			riskLevelTv.setTextColor(AppUtils.COLOR_ORANGE);
			riskActionTv.setText("重新测评");
			break;
		}
		remainAmountTv.setText(response.getData().getString(
				"project_remain_amount"));
		// The span starts at the first 元, so the amount text must contain that character. Example:
		// for "5,000元", indexOf gives 5 and only the last character takes the shadow colour.
		SpannableStringBuilder style = new SpannableStringBuilder(
				remainAmountTv.getText().toString());
		style.setSpan(new ForegroundColorSpan(AppUtils.COLOR_SHADOW),
				remainAmountTv.getText().toString().indexOf("元"), remainAmountTv
						.getText().toString().length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		remainAmountTv.setText(style);
		// project status
		if (response.getData().getInt("project_status") == 1
				|| response.getData().getInt("project_status") == 12) {
			startCountdown(response.getData().getString("project_online_time"));
		} else {
			startCountdown(response.getData().getString("stop_invest_time"));
		}
		valueDayTv.setText(response.getData().getString("project_value_day"));
		repayWayTv.setText(response.getData().getString("project_repay_way"));
		exchangePeriodTv.setText(response.getData().getString(
				"debt_exchange_period"));
		yieldTv.setText(response.getData().getString("yieldToMaturity"));
		repayDayTv.setText(response.getData().getString("project_repay_day"));
		projectNumTv.setText(response.getData().getString("project_num"));
		// The renewal row shows only for status 14. renewal_date is read with optString, so a
		// missing date shows as empty text.
		if (response.getData().getInt("project_status") != 14) {
			renewalLayout.setVisibility(View.GONE);
		} else {
			renewalLayout.setVisibility(View.VISIBLE);
			renewalDateTv.setText(response.getData().optString("renewal_date"));
		}
		// Only project_type 1 applies visibility per status; other types keep whatever the last
		// call left, which starts as all visible from initViews. Statuses 3–9, 11 and 13 hide the
		// remaining-amount and countdown sections, and 12 hides only the countdown. Statuses 1, 2
		// and 10 show all sections, and any other status changes nothing.
		if (response.getData().getInt("project_type") == 1) {
			switch (response.getData().getInt("project_status")) {
			case 1:
				setSectionsVisible(true, true, true, true, true, true, true,
						true, true);
				break;
			case 2:
				setSectionsVisible(true, true, true, true, true, true, true,
						true, true);
				break;
			case 3:
				setSectionsVisible(false, false, true, true, true, true, true,
						true, true);
				break;
			case 4:
				setSectionsVisible(false, false, true, true, true, true, true,
						true, true);
				break;
			case 5:
				setSectionsVisible(false, false, true, true, true, true, true,
						true, true);
				break;
			case 6:
				setSectionsVisible(false, false, true, true, true, true, true,
						true, true);
				break;
			case 7:
				setSectionsVisible(false, false, true, true, true, true, true,
						true, true);
				break;
			case 8:
				setSectionsVisible(false, false, true, true, true, true, true,
						true, true);
				break;
			case 9:
				setSectionsVisible(false, false, true, true, true, true, true,
						true, true);
				break;
			case 10:
				setSectionsVisible(true, true, true, true, true, true, true,
						true, true);
				break;
			case 11:
				setSectionsVisible(false, false, true, true, true, true, true,
						true, true);
				break;
			case 12:
				setSectionsVisible(true, false, true, true, true, true, true,
						true, true);
				break;
			case 13:
				setSectionsVisible(false, false, true, true, true, true, true,
						true, true);
			}
		}
		// These checks run after the status table, so an empty exchange period or guarantee hides
		// section 5 or 6 whatever the status. Example: status 2 with no guarantee ends with
		// section 6 hidden.
		if (StringUtils.isEmpty(response.getData().getString("debt_exchange_period"))) {
			setSectionVisible(5, false);
		}
		if (StringUtils.isEmpty(response.getData().getString("project_guarantee"))) {
			setSectionVisible(6, false);
		}
	}

	/**
	 * Shows the remaining time at once, then replaces the shared timer with a new one that runs
	 * for the same span, ticking every 1000 ms. The split matches CountdownTask.onTick: the int
	 * constants fit in int range, and products with the long parts are computed as long. A past
	 * end time gives a negative diff, so the parts come out zero or negative; for example, -5,000
	 * ms shows 0 days, 0 hours, 0 minutes and -5 seconds.
	 */
	private void startCountdown(String end) throws ParseException {
		// The pattern is read in the device's default time zone. An unparseable string throws
		// ParseException to the caller before any view or the timer changes.
		Date endTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end);
		Date nowTime = new Date(System.currentTimeMillis());
		long diff = endTime.getTime() - nowTime.getTime();
		long day1 = diff / (1000 * 24 * 60 * 60);
		long hour1 = (diff - day1 * (1000 * 24 * 60 * 60)) / (1000 * 60 * 60);
		long min1 = (diff - day1 * (1000 * 24 * 60 * 60) - hour1
				* (1000 * 60 * 60))
				/ (1000 * 60);
		long s1 = (diff - day1 * (1000 * 24 * 60 * 60) - hour1
				* (1000 * 60 * 60) - min1 * (1000 * 60)) / 1000;
		countdownTv.setText(day1 + "天" + hour1 + "小时" + min1 + "分" + s1 + "秒");
		// Because the timer is static, this cancel stops a timer started by this or any other
		// instance from writing over the new count.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		countDownTimer = new CountdownTask(diff, 1000);
		countDownTimer.start();
	}

	private void setSectionsVisible(Boolean visibility1, Boolean visibility2,
			Boolean visibility3, Boolean visibility4, Boolean visibility5,
			Boolean visibility6, Boolean visibility7, Boolean visibility8,
			Boolean visibility9) {
		// The position of each argument equals the section number it controls.
		setSectionVisible(1, visibility1);
		setSectionVisible(2, visibility2);
		setSectionVisible(3, visibility3);
		setSectionVisible(4, visibility4);
		setSectionVisible(5, visibility5);
		setSectionVisible(6, visibility6);
		setSectionVisible(7, visibility7);
		setSectionVisible(8, visibility8);
		setSectionVisible(9, visibility9);
	}

	private void setSectionVisible(int sectionId, Boolean visibility) {
		// Each section is a label, a value and a divider, switched together between VISIBLE and
		// GONE so hidden rows take no space. Section 7 instead switches four views and has no
		// divider. Ids outside 1–9 do nothing. The sections are: 1 remaining amount, 2 countdown,
		// 3 value day, 4 repay way, 5 exchange period, 6 records, 7 rate and help, 8 yield, 9
		// repay day.
		switch (sectionId) {
		case 1:
			if (visibility) {
				remainLabelTv.setVisibility(View.VISIBLE);
				remainAmountTv.setVisibility(View.VISIBLE);
				sectionDivider1.setVisibility(View.VISIBLE);
			} else {
				remainLabelTv.setVisibility(View.GONE);
				remainAmountTv.setVisibility(View.GONE);
				sectionDivider1.setVisibility(View.GONE);
			}
			break;
		case 2:
			if (visibility) {
				durationLabelTv.setVisibility(View.VISIBLE);
				countdownTv.setVisibility(View.VISIBLE);
				sectionDivider2.setVisibility(View.VISIBLE);
			} else {
				durationLabelTv.setVisibility(View.GONE);
				countdownTv.setVisibility(View.GONE);
				sectionDivider2.setVisibility(View.GONE);
			}
			break;
		case 3:
			if (visibility) {
				valueDayLabelTv.setVisibility(View.VISIBLE);
				valueDayTv.setVisibility(View.VISIBLE);
				sectionDivider3.setVisibility(View.VISIBLE);
			} else {
				valueDayLabelTv.setVisibility(View.GONE);
				valueDayTv.setVisibility(View.GONE);
				sectionDivider3.setVisibility(View.GONE);
			}
			break;
		case 4:
			if (visibility) {
				repayWayLabelTv.setVisibility(View.VISIBLE);
				repayWayTv.setVisibility(View.VISIBLE);
				sectionDivider4.setVisibility(View.VISIBLE);
			} else {
				repayWayLabelTv.setVisibility(View.GONE);
				repayWayTv.setVisibility(View.GONE);
				sectionDivider4.setVisibility(View.GONE);
			}
			break;
		case 5:
			if (visibility) {
				exchangeLabelTv.setVisibility(View.VISIBLE);
				exchangePeriodTv.setVisibility(View.VISIBLE);
				sectionDivider5.setVisibility(View.VISIBLE);
			} else {
				exchangeLabelTv.setVisibility(View.GONE);
				exchangePeriodTv.setVisibility(View.GONE);
				sectionDivider5.setVisibility(View.GONE);
			}
			break;
		case 6:
			if (visibility) {
				recordsLabelTv.setVisibility(View.VISIBLE);
				recordsTv.setVisibility(View.VISIBLE);
				sectionDivider6.setVisibility(View.VISIBLE);
			} else {
				recordsLabelTv.setVisibility(View.GONE);
				recordsTv.setVisibility(View.GONE);
				sectionDivider6.setVisibility(View.GONE);
			}
			break;
		case 7:
			if (visibility) {
				rateLabelTv.setVisibility(View.VISIBLE);
				helpTv.setVisibility(View.VISIBLE);
				extraTv1.setVisibility(View.VISIBLE);
				extraTv2.setVisibility(View.VISIBLE);
			} else {
				rateLabelTv.setVisibility(View.GONE);
				helpTv.setVisibility(View.GONE);
				extraTv1.setVisibility(View.GONE);
				extraTv2.setVisibility(View.GONE);
			}
			break;
		case 8:
			if (visibility) {
				yieldLabelTv.setVisibility(View.VISIBLE);
				yieldTv.setVisibility(View.VISIBLE);
				sectionDivider8.setVisibility(View.VISIBLE);
			} else {
				yieldLabelTv.setVisibility(View.GONE);
				yieldTv.setVisibility(View.GONE);
				sectionDivider8.setVisibility(View.GONE);
			}
			break;
		case 9:
			if (visibility) {
				repayDayLabelTv.setVisibility(View.VISIBLE);
				repayDayTv.setVisibility(View.VISIBLE);
				sectionDivider9.setVisibility(View.VISIBLE);
			} else {
				repayDayLabelTv.setVisibility(View.GONE);
				repayDayTv.setVisibility(View.GONE);
				sectionDivider9.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onResume() {
		// onPageStart and onPageEnd use the same pageName, so the two must stay paired across
		// onResume and onPause.
		super.onResume();
		MobclickAgent.onPageStart(pageName); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(pageName);
		MobclickAgent.onPause(this);
	}

	/**
	 * Holds the summary-card views for whichever card fillProjectData picked. bindItemViews builds
	 * a new holder on every successful load, and fields not bound for the chosen type stay null.
	 */
	public class ItemViewHolder {
		public ImageView projectIv;// 项目图片
		public TextView propertyTv;
		public TextView categoryTv;// 类别
		public TextView nameTv;// 名称
		public TextView guaranteeTv;// 担保方
		public TextView creditTv;
		public TextView durationTv;// 投资期限
		public TextView annualRateTv;
		public TextView amountTv;// 投资金额
		public TextView statusTv;
		public TextView riskTipTv;
		public TextView star1Tv;// 星星
		public TextView star2Tv;
		public TextView star3Tv;
		public TextView star4Tv;
		public TextView star5Tv;
		public TextView progressTv;// 进度
		public TextView rateTv;// 出借收益
		public TextView rateUnitTv;// 单位
		public TextView investNowTv;// 底部状态
		public SpringProgressView progressView;// 进度
		public LinearLayout hiddenLayout;// 隐藏
		public LinearLayout rightBottomLayout;// 右图层
		public LinearLayout leaderLayout; // 领投人
		public TextView leaderTv; // 领投人名字
	}
}
