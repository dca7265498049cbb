/*
 * Shows the account page inside the host activity's tab: balances, bank custody status for the
 * lender and borrower accounts, the risk assessment, counters and shortcuts to detail screens.
 * onCreateView binds the views, attaches the listeners and creates a handler on the main thread.
 * onResume (when the host's current tab is 4) and pull-to-refresh both call loadAccountData, which
 * fetches the home JSON on a worker thread and posts it back so that handleResult fills the views
 * on the main thread. handleResult stores status codes, bank details and the static
 * AppUtils.loggedIn flag in fields, and onClick later reads them to choose which screen to open or
 * whether to send the user to LoginActivity. The host activity is cast to both IndexActivity and
 * DrawerHost, so it must be both.
 */
package com.evvolin.framgent;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.AboutEvvolinActivity;
import com.evvolin.activity.AccountListActivity;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.InvestDiaryActivity;
import com.evvolin.activity.LoginActivity;
import com.evvolin.activity.MyCapitalActivity;
import com.evvolin.activity.MyCapitalCouponActivity;
import com.evvolin.activity.MyInformationActivity;
import com.evvolin.activity.MyMeansActivity;
import com.evvolin.activity.MyOverdueInvestActivity;
import com.evvolin.activity.MyWarningInvestActivity;
import com.evvolin.activity.MymeansRiskassessmentActivity;
import com.evvolin.activity.NewsOrMediaDetailsActivity;
import com.evvolin.activity.RecommendFriendActivity;
import com.evvolin.activity.XwActivity;
import com.evvolin.activity.XwBorrowerActivity;
import com.evvolin.activity.XwWebActivity;
import com.evvolin.api.UserApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.RoundedCornersTransformation;
import com.evvolin.util.StringUtils;
import com.evvolin.view.ReScrollView;
import com.evvolin.view.AgreementDialog;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 「账户」
 */

public class AccountFragment extends BaseFragment implements OnRefreshListener, OnClickListener {
	/**
	 * 打开抽屉
	 */
	public interface DrawerHost {
		/**
		 * The title bar's back button casts the host activity to this interface and calls this
		 * method, so any activity hosting the fragment must implement it or the tap throws
		 * ClassCastException.
		 */
		void openDrawer();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fra_account_layout, container, false);
		// Created here, on the main thread, so the handler binds to the main looper and worker
		// results are delivered on the UI thread; loadAccountData uses this field and must not run
		// before this line.
		handler = new FragmentHandler(this);
		// Views are bound before listeners because initListeners dereferences the fields that
		// bindViews fills.
		bindViews(view);
		initListeners();
		return view;
	}

	public void setMessageCount(int number) {
		// Zero hides the badge with INVISIBLE rather than GONE, so the badge keeps its space and
		// the row does not shift. Any other value, including a negative one, is shown as its
		// decimal text.
		if (number == 0) {
			messageCountText.setVisibility(View.INVISIBLE);
		} else {
			messageCountText.setVisibility(View.VISIBLE);
			messageCountText.setText(String.valueOf(number));
		}
	}

	public void setCouponCount(int number) {
		// Same rule as setMessageCount, applied to the coupon badge: 3 shows "3", and 0 hides the
		// badge.
		if (number == 0) {
			couponCountText.setVisibility(View.INVISIBLE);
		} else {
			couponCountText.setVisibility(View.VISIBLE);
			couponCountText.setText(String.valueOf(number));
		}
	}

	private TextView unsettledInterestText, yesterdayInterestText, investingAmountText;
	private LinearLayout chargeLayout, chargeCardLayout, withdrawLayout;
	private RelativeLayout riskLayoutUnused, riskLayoutUnused2, riskLayoutUnused3, riskLayoutUnused4;
	private LinearLayout fullBankCardLayout, bankCardDialogLayout;
	private TextView bankCardText, couponCountText;
	/**
	 * Copied from the last successful load and reset to empty strings in the login-required branch
	 * of handleResult.
	 */
	private String amount, withdrawAmount, bonusAmount, cardAmount;
	private String picUrl;
	private View kllView;
	private RelativeLayout kllLayout;
	private TextView kllCountText;
	/**
	 * The "kll" value from the last successful load, passed to the investment record screen; it is
	 * 0 until a load succeeds.
	 */
	private int kll;
	private int pushMessageCount;
	private TextView messageCountText;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Set by each successful load and handed to the account-security screen in onClick; they are 0
	 * and null before the first load.
	 */
	private int wxFlag;
	private String wxName;

	private RelativeLayout riskLayout;
	private LinearLayout riskLayout2, riskLayout3, riskLayout4;
	private TextView riskLevelText, riskButton, riskText1, riskText2, riskText3, riskText4, riskText5, riskText6,
			riskText7;
	private ImageView riskImage;
	/**
	 * The last risk_status from the server. 0 shows the not-assessed state and starts a first-time
	 * assessment on tap; 1 shows the result and opens the reassessment screen; any other value
	 * leaves both the views and the click unchanged.
	 */
	private int riskStatus;
	private String riskText;

	private RelativeLayout overdueLayout, warningLayout;
	private TextView overdueAmountText, warningAmountText;
	private ImageView overdueNextIcon, warningNextIcon;

	private RelativeLayout xwLayout;
	private ImageView xwBankIcon;
	private TextView xwBankNameText, xwBankCardCodeText, xwButton;

	/**
	 * Custody status of the lender account: 0 not opened, 1 opened, 2 no bank card. It starts at
	 * 0, so while AppUtils.loggedIn is already true, a tap before any successful load opens the
	 * custody dialog.
	 */
	private int xwStatus = 0;
	/**
	 * These start empty and are overwritten by each successful load; onClick forwards them
	 * unchanged to XwActivity.
	 */
	private String bankCardCode = "", bankName = "", bankImageUrl = "", mobile = "";

	private RelativeLayout xwBorrowerLayout;
	private View xwBorrowerView;
	private ImageView xwBorrowerBankIcon;
	private TextView xwBorrowerBankNameText, xwBorrowerBankCardCodeText, xwBorrowerButton;

	/**
	 * Borrower custody status, with the same 0/1/2 meaning. 0 hides the borrower row, and onClick
	 * has no case for 0, so a tap in that state does nothing.
	 */
	private int xwBorrowerStatus = 0;
	private String borrowerBankCardCode = "", borrowerBankName = "", borrowerBankImageUrl = "", borrowerMobile = "";
	private String borrowerBalance, borrowerName, borrowerVirtualCardNo, borrowerXwName,
			borrowerXwAddress;

	private RelativeLayout investLayout;
	private RelativeLayout myMoneyLayout;
	private RelativeLayout xwLayout2;
	private RelativeLayout myInformationLayout;
	private RelativeLayout safeLayout;
	private RelativeLayout recommendLayout;
	private RelativeLayout couponLayout;
	private RelativeLayout newsLayout;
	private RelativeLayout investDiaryLayout;
	private RelativeLayout titleBar;
	private ImageButton backButton;
	private TextView titleText;
	private TextView unusedText;
	private ReScrollView scrollView;
	private ImageView personIcon;
	private TextView unusedIcon, unusedText2;
	private TextView totalAmountText, amountText, unusedText3;

	/**
	 * The casts fix the expected type of each layout element, so changing a view's type in the
	 * layout requires changing the matching cast here.
	 */
	private void bindViews(View view) {
		titleBar = (RelativeLayout) view.findViewById(R.id.fra_account_title);
		titleText = (TextView) view.findViewById(R.id.fra_account_tv_title);
		backButton = (ImageButton) view.findViewById(R.id.fra_account_iB_title_back);
		scrollView = (ReScrollView) view.findViewById(R.id.fra_account_sv);
		investLayout = (RelativeLayout) view.findViewById(R.id.fra_account_invest_rl);
		myMoneyLayout = (RelativeLayout) view.findViewById(R.id.fra_account_mymoney_rl);
		xwLayout2 = (RelativeLayout) view.findViewById(R.id.fra_account_xw_rl2);
		myInformationLayout = (RelativeLayout) view.findViewById(R.id.fra_account_myinformation_rl);
		safeLayout = (RelativeLayout) view.findViewById(R.id.fra_account_safe_rl);
		recommendLayout = (RelativeLayout) view.findViewById(R.id.fra_account_relative_recommend);
		newsLayout = (RelativeLayout) view.findViewById(R.id.fra_account_news);
		investDiaryLayout = (RelativeLayout) view.findViewById(R.id.fra_account_investdiary_rl);
		personIcon = (ImageView) view.findViewById(R.id.fra_account_icon_person);
		totalAmountText = (TextView) view.findViewById(R.id.fra_account_total_amount);
		amountText = (TextView) view.findViewById(R.id.fra_account_amount);
		unsettledInterestText = (TextView) view.findViewById(R.id.fra_account_unsettled_interest);
		yesterdayInterestText = (TextView) view.findViewById(R.id.fra_account_yesterday_interest);
		investingAmountText = (TextView) view.findViewById(R.id.fra_account_investing_amount);
		chargeLayout = (LinearLayout) view.findViewById(R.id.fra_account_charge);
		chargeCardLayout = (LinearLayout) view.findViewById(R.id.fra_account_chargecard);
		withdrawLayout = (LinearLayout) view.findViewById(R.id.fra_account_withdraw);
		couponLayout = (RelativeLayout) view.findViewById(R.id.fra_account_coupon_rl);
		fullBankCardLayout = (LinearLayout) view.findViewById(R.id.fra_dialog_full_bankcard_ll);
		bankCardDialogLayout = (LinearLayout) view.findViewById(R.id.dialog_full_bankcard);
		bankCardText = (TextView) view.findViewById(R.id.dialog_full_bankcard_tv);
		messageCountText = (TextView) view.findViewById(R.id.fra_account_message_count);
		couponCountText = (TextView) view.findViewById(R.id.fra_account_coupon_count);
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fra_account_swiperefresh);
		xwLayout = (RelativeLayout) view.findViewById(R.id.fra_account_xw_rl);
		xwBankIcon = (ImageView) view.findViewById(R.id.fra_account_xw_bankicon);
		xwBankCardCodeText = (TextView) view.findViewById(R.id.fra_account_xw_bankcardcode);
		xwBankNameText = (TextView) view.findViewById(R.id.fra_account_xw_bankname);
		xwButton = (TextView) view.findViewById(R.id.fra_account_xw_btn);

		xwBorrowerLayout = (RelativeLayout) view.findViewById(R.id.fra_account_xw_borrower_rl);
		xwBorrowerView = view.findViewById(R.id.fra_account_xw_borrower_view);
		xwBorrowerBankIcon = (ImageView) view.findViewById(R.id.fra_account_xw_borrower_bankicon);
		xwBorrowerBankCardCodeText = (TextView) view.findViewById(R.id.fra_account_xw_borrower_bankcardcode);
		xwBorrowerBankNameText = (TextView) view.findViewById(R.id.fra_account_xw_borrower_bankname);
		xwBorrowerButton = (TextView) view.findViewById(R.id.fra_account_xw_borrower_btn);

		riskLayout = (RelativeLayout) view.findViewById(R.id.fra_account_risk_rl);
		riskLayout2 = (LinearLayout) view.findViewById(R.id.fra_account_risk2);
		riskLayout3 = (LinearLayout) view.findViewById(R.id.fra_account_risk3);
		riskLayout4 = (LinearLayout) view.findViewById(R.id.fra_account_risk4);
		riskLevelText = (TextView) view.findViewById(R.id.fra_account_risk_level);
		riskButton = (TextView) view.findViewById(R.id.fra_account_risk_btn);
		riskText1 = (TextView) view.findViewById(R.id.risk1);
		riskText2 = (TextView) view.findViewById(R.id.risk2);
		riskText3 = (TextView) view.findViewById(R.id.risk3);
		riskText4 = (TextView) view.findViewById(R.id.risk4);
		riskText5 = (TextView) view.findViewById(R.id.risk5);
		riskText6 = (TextView) view.findViewById(R.id.risk6);
		riskText7 = (TextView) view.findViewById(R.id.risk7);
		riskImage = (ImageView) view.findViewById(R.id.risk_image);

		kllView = view.findViewById(R.id.fra_account_kll_view);
		kllLayout = (RelativeLayout) view.findViewById(R.id.fra_account_kll_rl);
		kllCountText = (TextView) view.findViewById(R.id.fra_account_kll_count);
		
		overdueLayout = (RelativeLayout) view.findViewById(R.id.fra_account_overdue_rl);
		overdueAmountText = (TextView) view.findViewById(R.id.fra_account_overdue_amount);
		overdueNextIcon = (ImageView) view.findViewById(R.id.fra_account_overdue_next);
		warningLayout = (RelativeLayout) view.findViewById(R.id.fra_account_warning_rl);
		warningAmountText = (TextView) view.findViewById(R.id.fra_account_warning_amount);
		warningNextIcon = (ImageView) view.findViewById(R.id.fra_account_warning_next);
	}

	private void initListeners() {
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((DrawerHost) getActivity()).openDrawer();
			}
		});
		titleText.setText("我的账户");
		// Every row, the balance buttons and the avatar share this fragment as their listener, and
		// onClick tells them apart by view id.
		investLayout.setOnClickListener(this);
		myMoneyLayout.setOnClickListener(this);
		xwLayout2.setOnClickListener(this);
		myInformationLayout.setOnClickListener(this);
		safeLayout.setOnClickListener(this);
		recommendLayout.setOnClickListener(this);
		newsLayout.setOnClickListener(this);
		investDiaryLayout.setOnClickListener(this);
		chargeLayout.setOnClickListener(this);
		chargeCardLayout.setOnClickListener(this);
		withdrawLayout.setOnClickListener(this);
		couponLayout.setOnClickListener(this);
		personIcon.setOnClickListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.blue_common);
		swipeRefreshLayout.setOnRefreshListener(this);
		xwLayout.setOnClickListener(this);
		riskLayout.setOnClickListener(this);
		xwBorrowerLayout.setOnClickListener(this);
		overdueLayout.setOnClickListener(this);
		warningLayout.setOnClickListener(this);

		// 随滚动距离渐变标题栏颜色
		final int h = AppUtils.dp2px(getActivity(), 272.0F);
		// h is the scroll distance over which the full colour shift is spread, and h2 is the
		// offset below which the colour is held fixed. Both are converted from dp, so the effect
		// scales with screen density.
		final int h2 = AppUtils.dp2px(getActivity(), 55.0F);
		scrollView.setScrollViewListener(new ReScrollView.OnScrollChangedListener() {
			@Override
			public void onScrollChanged(ReScrollView scrollView, int x, int y, int oldx, int oldy) {
				// Offsets up to h2, including negative overscroll values, use h2 instead of y, so
				// the bar is never lighter than its colour at h2.
				if (y <= h2) {
					titleBar.setBackgroundColor(Color.argb(0xFF, 0x00, 0xB4 - 0x37 * h2 / h, 0xF0 - 0x14 * h2 / h));
				} else {
					// Green falls by 0x37 and blue by 0x14 for every h pixels scrolled, using
					// integer division. If h is 272 and y is 136, green is 180 − 7480/272 = 180 −
					// 27 = 153 and blue is 240 − 2720/272 = 230; at y = h2 = 55 they are 169 and
					// 236.
					titleBar.setBackgroundColor(Color.argb(0xFF, 0x00, 0xB4 - 0x37 * y / h, 0xF0 - 0x14 * y / h));
				}
			}
		});
	}

	/**
	 * Shows the host's loading indicator on the calling thread, then makes the blocking network
	 * call on a new thread. Overlapping calls from onResume and onRefresh each start their own
	 * thread, and each posts its own result.
	 */
	private void loadAccountData() {
		((IndexActivity) getActivity()).showLoading();
		// 创建网络异步请求
		new Thread(new Runnable() {
			@Override
			public void run() {

				// On an I/O or JSON failure no message is posted. Only the loading indicator and the
				// refresh spinner are cleared, and handleResult does not run for that attempt.
				try {
					// The whole response body is parsed here; text that is not a JSON object
					// throws JSONException and ends in onLoadFailed.
					JSONObject jsonObject = new JSONObject(UserApi.getHome());
					Log.e(tag, "result_code: " + jsonObject.optInt("result_code"));
					// Only obj is set. FragmentHandler ignores what and treats every message as an
					// ApiResponse.
					Message msg = new Message();
					// A missing result_code throws here and goes to onLoadFailed. With STATUS_OK
					// the result_object payload is attached; any other code carries only the
					// message, so handleResult reads data only in its OK branch.
					if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
						msg.obj = new ApiResponse(jsonObject.getInt("result_code"),
								jsonObject.getString("result_message"),
								jsonObject.getJSONObject("result_object"));
					} else {
						msg.obj = new ApiResponse(jsonObject.getInt("result_code"),
								jsonObject.getString("result_message"));
					}

					// Delivered on the main looper, where FragmentHandler hides the loading
					// indicator and then calls handleResult.
					handler.sendMessage(msg);

				} catch (IOException e) {
					onLoadFailed();
					e.printStackTrace();
				} catch (JSONException e) {
					onLoadFailed();
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Called on the worker thread, so the UI calls are posted through the handler to the main
	 * thread instead of being made directly.
	 */
	private void onLoadFailed() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				((IndexActivity) getActivity()).hideLoading();
				swipeRefreshLayout.setRefreshing(false);// 关闭刷新进度条
			}
		});
	}

	/**
	 * Runs on the main thread, called from FragmentHandler, and has three outcomes. STATUS_OK
	 * fills every section from the payload and sets AppUtils.loggedIn. STATUS_BAD_REQUEST or
	 * STATUS_UNAUTHORIZED resets the page to its login-required placeholders. Any other code stops
	 * the spinner and passes the response to handleResponse. getString and getInt throw
	 * JSONException for a missing key, which stops the method part-way and leaves the views set so
	 * far in place.
	 */
	private void handleResult(ApiResponse content) throws JSONException {
		if (content.getCode() == AppUtils.STATUS_OK) {
			// Every key read with getString or getInt below is required; only the overdue and
			// warning amounts are read with optString.
			xwStatus = content.getData().getInt("xw_status");
			bankCardCode = content.getData().getString("bank_card_code");
			bankName = content.getData().getString("bank_name");
			bankImageUrl = content.getData().getString("bank_img_url");
			mobile = content.getData().getString("mobile");

			xwBorrowerStatus = content.getData().getInt("xw_borrower_status");
			borrowerBankCardCode = content.getData().getString("borrower_bank_card_code");
			borrowerBankName = content.getData().getString("borrower_bank_name");
			borrowerBankImageUrl = content.getData().getString("borrower_bank_img_url");
			borrowerMobile = content.getData().getString("borrower_mobile");

			borrowerBalance = content.getData().getString("borrower_balance");
			borrowerName = content.getData().getString("borrower_name");
			borrowerVirtualCardNo = content.getData().getString("borrower_virtual_card_no");
			borrowerXwName = content.getData().getString("borrower_xw_name");
			borrowerXwAddress = content.getData().getString("borrower_xw_address");

			// Values other than 0, 1 and 2 leave the custody row as it was.
			switch (xwStatus) {
			case 0:// 未开通
				xwBankIcon.setVisibility(View.GONE);
				xwBankCardCodeText.setVisibility(View.GONE);
				xwBankNameText.setText("暂未开通银行存管");
				xwBankNameText.setTextColor(getResources().getColor(R.color.progress_orange));
				xwButton.setText("立即开通");
				break;
			case 1:// 已开通
				xwBankIcon.setVisibility(View.VISIBLE);
				xwBankCardCodeText.setVisibility(View.VISIBLE);
				// If the image at bankImageUrl fails to load, the bundled bank icon is shown
				// instead.
				Picasso.with(getActivity()).load(bankImageUrl).error(R.mipmap.water_xwbankicon)
						.into(xwBankIcon);

				xwBankNameText.setText(bankName);
				xwBankNameText.setTextColor(AppUtils.COLOR_ORANGE);
				// Shows the last four characters, so the card code needs at least four: "12345678"
				// gives "（尾号：5678）".
				xwBankCardCodeText.setText(
						"（尾号：" + bankCardCode.substring(bankCardCode.length() - 4, bankCardCode.length()) + "）");
				xwButton.setText("");
				break;
			case 2:// 未绑卡
				xwBankIcon.setVisibility(View.GONE);
				xwBankCardCodeText.setVisibility(View.GONE);
				xwBankNameText.setText("暂未绑定银行卡");
				xwBankNameText.setTextColor(getResources().getColor(R.color.progress_orange));
				xwButton.setText("立即绑卡");
				break;
			}

			// Only statuses 1 and 2 show the borrower row and its divider view.
			switch (xwBorrowerStatus) {
			case 0:// 未开通借款账户
				xwBorrowerLayout.setVisibility(View.GONE);
				xwBorrowerView.setVisibility(View.GONE);
				break;
			case 1:// 已开通借款账户
				xwBorrowerLayout.setVisibility(View.VISIBLE);
				xwBorrowerView.setVisibility(View.VISIBLE);
				xwBorrowerBankCardCodeText.setVisibility(View.VISIBLE);
				xwBorrowerBankIcon.setVisibility(View.VISIBLE);
				Picasso.with(getActivity()).load(borrowerBankImageUrl).error(R.mipmap.water_xwbankicon)
						.into(xwBorrowerBankIcon);
				xwBorrowerBankNameText.setText(borrowerBankName);
				xwBorrowerBankCardCodeText.setText(
						"（尾号：" + borrowerBankCardCode.substring(borrowerBankCardCode.length() - 4, borrowerBankCardCode.length()) + "）");
				xwBorrowerButton.setText("");
				break;
			case 2:// 暂未绑定银行卡
				xwBorrowerLayout.setVisibility(View.VISIBLE);
				xwBorrowerView.setVisibility(View.VISIBLE);
				// Status 2 hides the icon and the card code, which status 1 made visible, so the
				// row stays correct when the status changes between loads.
				xwBorrowerBankIcon.setVisibility(View.GONE);
				xwBorrowerBankCardCodeText.setVisibility(View.GONE);
				xwBorrowerBankNameText.setText("暂未绑定银行卡");
				xwBorrowerButton.setText("立即绑卡");
				break;
			}

			wxName = content.getData().getString("wx_name");
			wxFlag = content.getData().getInt("wx_flag");

			riskStatus = content.getData().getInt("risk_status");
			riskText = content.getData().getString("risk_text");
			switch (riskStatus) {
			case 0:// 未进行测评
				riskLevelText.setText("未进行风险测评");
				riskLevelText.setTextColor(AppUtils.COLOR_ORANGE);
				riskButton.setText("立即测评");
				riskLayout2.setVisibility(View.GONE);
				riskLayout3.setVisibility(View.GONE);
				break;
			case 1:
				riskLevelText.setText(riskText);
				riskLevelText.setTextColor(AppUtils.COLOR_ORANGE);
				riskButton.setText("重新测评");
				// With no risk_image, layout 4 is shown and risk4 and risk5 go into riskText6 and
				// riskText7. With an image, layout 3 and the image are shown and the same two
				// fields go into riskText4 and riskText5.
				if (StringUtils.isEmpty(content.getData().getString("risk_image"))) {
					riskLayout2.setVisibility(View.VISIBLE);
					riskLayout3.setVisibility(View.GONE);
					riskLayout4.setVisibility(View.VISIBLE);
					riskText1.setText(content.getData().getString("risk1"));
					riskText2.setText(content.getData().getString("risk2"));
					riskText3.setText(content.getData().getString("risk3"));
					riskText6.setText(content.getData().getString("risk4"));
					riskText7.setText(content.getData().getString("risk5"));
					riskImage.setVisibility(View.GONE);
				} else {
					riskLayout2.setVisibility(View.VISIBLE);
					riskLayout3.setVisibility(View.VISIBLE);
					riskLayout4.setVisibility(View.GONE);
					riskImage.setVisibility(View.VISIBLE);

					Picasso.with(getActivity()).load(content.getData().getString("risk_image")).into(riskImage);
					riskText1.setText(content.getData().getString("risk1"));
					riskText2.setText(content.getData().getString("risk2"));
					riskText3.setText(content.getData().getString("risk3"));
					riskText4.setText(content.getData().getString("risk4"));
					riskText5.setText(content.getData().getString("risk5"));
				}
				break;
			}

			picUrl = content.getData().getString("pic_url");
			// Static flag: in this class it is set true here and false in the login-required
			// branch. onClick uses it to choose between opening a screen and opening
			// LoginActivity.
			AppUtils.loggedIn = true;
			totalAmountText.setText("总资产*：" + content.getData().getString("total_amount") + "元");
			amountText.setText(content.getData().getString("amount"));
			unsettledInterestText.setText(content.getData().getString("unsettled_interest"));
			yesterdayInterestText.setText(content.getData().getString("yesterday_interest"));
			// The login-required branch shrinks this text to 18 to fit its prompt, so each
			// successful load restores the size to 36.
			yesterdayInterestText.setTextSize(36.0F);
			investingAmountText.setText(content.getData().getString("investing_amount"));
			amount = content.getData().getString("amount");
			withdrawAmount = content.getData().getString("withdraw_amount");
			bonusAmount = content.getData().getString("bonus_amount");
			cardAmount = content.getData().getString("card_amount");
			fullBankCardLayout.setVisibility(View.INVISIBLE);
			// An empty picUrl leaves the avatar with whatever image it already shows.
			if (!StringUtils.isEmpty(picUrl)) {
				Picasso.with(getActivity()).load(picUrl).transform(new RoundedCornersTransformation(personIcon.getHeight(), 0)).fit()
						.into(personIcon);
			}

			kll = content.getData().getInt("kll");
			final int kllCount = content.getData().getInt("kll_count");
			final int kllNewsId = content.getData().getInt("kll_news_id");
			// A positive kll_count shows the row and its divider. The click listener is replaced
			// on each load, so it opens the news id from the latest response, captured through the
			// final local.
			if (kllCount > 0) {
				kllView.setVisibility(View.VISIBLE);
				kllLayout.setVisibility(View.VISIBLE);
				kllCountText.setText(kllCount + "");
				kllLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), NewsOrMediaDetailsActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("_id", kllNewsId);
						bundle.putBoolean("NewsOrMedias", true);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
			} else {
				kllView.setVisibility(View.GONE);
				kllLayout.setVisibility(View.GONE);
			}
			
			// optString returns an empty string for a missing key, and updateOverdueAndWarning
			// shows that as "——".
			updateOverdueAndWarning(content.getData().optString("overdueAmount"),
					content.getData().optString("warnAmount"));

			pushMessageCount = content.getData().getInt("push_message_count");
			setMessageCount(pushMessageCount);
			setCouponCount(content.getData().getInt("coupon_count"));
			((IndexActivity) getActivity()).setMessageCountVisibility(pushMessageCount);
			swipeRefreshLayout.setRefreshing(false);// 关闭刷新进度条
			// Status 0 brings up the custody dialog on every successful load, including each
			// pull-to-refresh, for as long as the account stays unopened.
			if (xwStatus == 0) {
				// 提醒开通存管
				showBankCardDialog();
			}
		} else if (content.getCode() == AppUtils.STATUS_BAD_REQUEST || content.getCode() == AppUtils.STATUS_UNAUTHORIZED) {
			@SuppressWarnings("static-access")
			Toast toast = Toast.makeText(getActivity(), "请登录或注册", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			// From here on, every login-checked row in onClick opens LoginActivity.
			AppUtils.loggedIn = false;

			xwBankIcon.setVisibility(View.GONE);
			xwBankNameText.setText("请登录查看");
			xwBankCardCodeText.setVisibility(View.GONE);
			xwBankNameText.setTextColor(AppUtils.COLOR_GREEN);
			xwButton.setText("");

			riskLevelText.setText("请登录查看");
			riskLevelText.setTextColor(AppUtils.COLOR_GREEN);
			riskLayout2.setVisibility(View.GONE);
			riskLayout3.setVisibility(View.GONE);
			riskButton.setText("");

			xwBorrowerLayout.setVisibility(View.GONE);
			xwBorrowerView.setVisibility(View.GONE);

			totalAmountText.setText("总资产*：——元");
			amountText.setText("——");
			unsettledInterestText.setText("——");
			yesterdayInterestText.setText("请在此处登录或注册");
			yesterdayInterestText.setTextSize(18.0F);
			// This listener is attached only in this branch and then stays. After a later login,
			// onClick ignores taps on it because it checks AppUtils.loggedIn.
			yesterdayInterestText.setOnClickListener(this);
			investingAmountText.setText("——");

			kllView.setVisibility(View.GONE);
			kllLayout.setVisibility(View.GONE);
			updateOverdueAndWarning("——", "——");

			// Cleared so that no figures from the previous session stay in the fields.
			amount = "";
			withdrawAmount = "";
			bonusAmount = "";
			cardAmount = "";
			personIcon.setImageDrawable(null);
			setMessageCount(0);
			setCouponCount(0);
			((IndexActivity) getActivity()).setMessageCountVisibility(0);
			swipeRefreshLayout.setRefreshing(false);// 关闭刷新进度条
		} else {
			swipeRefreshLayout.setRefreshing(false);// 关闭刷新进度条
			// For any other code the views keep their previous content, and the outcome is left to
			// handleResponse.
			handleResponse(content);
		}
	}

	/**
	 * Each amount is classified by exact text. "0.00" is shown without the arrow and made
	 * unclickable; "——" or an empty string shows a dash and is unclickable; anything else is shown
	 * with the arrow and made clickable. The match is textual, so "0" or "0.0" count as non-zero,
	 * and "12.50" makes the overdue row open MyOverdueInvestActivity.
	 */
	private void updateOverdueAndWarning(String overdueAmount, String warnAmount) {
		if (overdueAmount.equals("0.00")) {
			overdueAmountText.setText("0.00");
			overdueLayout.setClickable(false);
			overdueNextIcon.setVisibility(View.GONE);
		} else if (overdueAmount.equals("——") || StringUtils.isEmpty(overdueAmount)) {
			overdueAmountText.setText("——");
			overdueLayout.setClickable(false);
			overdueNextIcon.setVisibility(View.GONE);
		} else {
			overdueAmountText.setText(overdueAmount);
			overdueLayout.setClickable(true);
			overdueNextIcon.setVisibility(View.VISIBLE);
		}

		// The same three-way rule, applied to the warning amount and its row.
		if (warnAmount.equals("0.00")) {
			warningAmountText.setText("0.00");
			warningLayout.setClickable(false);
			warningNextIcon.setVisibility(View.GONE);
		} else if (warnAmount.equals("——") || StringUtils.isEmpty(warnAmount)) {
			warningAmountText.setText("——");
			warningLayout.setClickable(false);
			warningNextIcon.setVisibility(View.GONE);
		} else {
			warningAmountText.setText(warnAmount);
			warningLayout.setClickable(true);
			warningNextIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A default Intent to AccountListActivity and an empty Bundle are built first. The first five
	 * rows only put an "index" from 0 to 4 into them, while the other cases replace the intent.
	 * Most rows check AppUtils.loggedIn and fall back to LoginActivity. The overdue and warning
	 * rows are not checked; after a load they get touches only when updateOverdueAndWarning has
	 * made them clickable.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(getActivity(), AccountListActivity.class);
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.fra_account_invest_rl:// 投资记录
			if (AppUtils.loggedIn) {
				bundle.putInt("index", 0);
				// Passes the kll value from the last successful load, which is 0 before any load.
				bundle.putInt("kll", kll);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.fra_account_mymoney_rl:// 我的资金
			if (AppUtils.loggedIn) {
				bundle.putInt("index", 1);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.fra_account_myinformation_rl:// 我的信息
			if (AppUtils.loggedIn) {
				bundle.putInt("index", 2);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.fra_account_safe_rl:// 账户安全
			if (AppUtils.loggedIn) {
				bundle.putInt("index", 3);
				// wxFlag and wxName come from the last successful load; before one, they are 0 and
				// null.
				bundle.putInt("wx_flag", wxFlag);
				bundle.putString("wx_name", wxName);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.fra_account_news:// 最新消息
			if (AppUtils.loggedIn) {
				bundle.putInt("index", 4);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.fra_account_relative_recommend:// 推荐有奖
			if (AppUtils.loggedIn) {
				startActivity(new Intent(getActivity(), RecommendFriendActivity.class));
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.fra_account_charge:// 充值
			if (AppUtils.loggedIn) {
				intent = new Intent(getActivity(), MyCapitalActivity.class);
				bundle.putInt("index", 1);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.fra_account_chargecard:// 充值卡列表
			if (AppUtils.loggedIn) {
				intent = new Intent(getActivity(), MyCapitalActivity.class);
				bundle.putInt("index", 2);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.fra_account_yesterday_interest:// 以登陆或注册
			if (!AppUtils.loggedIn) {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.fra_account_withdraw:// 提现（取现）
			if (AppUtils.loggedIn) {
				intent = new Intent(getActivity(), MyCapitalActivity.class);
				// Replaces the shared bundle, which is still empty at this point, so the result
				// matches the other rows.
				bundle = new Bundle();
				bundle.putInt("index", 4);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.fra_account_coupon_rl:// 优惠券
			if (AppUtils.loggedIn) {
				startActivity(new Intent(getActivity(), MyCapitalCouponActivity.class));
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.fra_account_investdiary_rl:// 投资日记
			if (AppUtils.loggedIn) {
				startActivity(new Intent(getActivity(), InvestDiaryActivity.class));
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.fra_account_icon_person:// 我的资料
			if (AppUtils.loggedIn) {
				intent = new Intent(getActivity(), MyInformationActivity.class);
				bundle.putInt("isAccount", 1);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.fra_account_xw_rl:// 存管开通
		case R.id.fra_account_xw_rl2:// 存管开通
			if (AppUtils.loggedIn) {
				// Uses the status stored by the last successful load. 0 shows the custody dialog
				// again, 1 opens the custody detail with the stored card fields, 2 opens the web
				// flow with input 6, and any other value does nothing.
				switch (xwStatus) {
				case 0:
					showBankCardDialog();
					break;
				case 1:
					intent = new Intent(getActivity(), XwActivity.class);
					bundle = new Bundle();
					bundle.putString("bank_card_code", bankCardCode);
					bundle.putString("bank_name", bankName);
					bundle.putString("bank_img_url", bankImageUrl);
					bundle.putString("mobile", mobile);
					bundle.putInt("xw_borrower_status", xwBorrowerStatus);
					intent.putExtras(bundle);
					startActivity(intent);
					break;
				case 2:
					intent = new Intent(getActivity(), XwWebActivity.class);
					bundle = new Bundle();
					bundle.putInt("input", 6);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.fra_account_risk_rl:// 风险评测
			if (AppUtils.loggedIn) {
				switch (riskStatus) {
				case 0:
					intent = new Intent(getActivity(), MymeansRiskassessmentActivity.class);
					bundle = new Bundle();
					bundle.putBoolean("isFirstTime", true);
					intent.putExtras(bundle);
					startActivity(intent);
					break;
				case 1:
					intent = new Intent(getActivity(), MyMeansActivity.class);
					bundle = new Bundle();
					bundle.putInt("index", 2);
					intent.putExtras(bundle);
					startActivity(intent);
					break;
				}
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.fra_account_xw_borrower_rl:// 借款存管
			if (AppUtils.loggedIn) {
				// There is no case for status 0, so a tap then does nothing. Status 1 opens the
				// borrower detail with every stored borrower field, and 2 opens the web flow with
				// input 12.
				switch (xwBorrowerStatus) {
				case 1:
					intent = new Intent(getActivity(), XwBorrowerActivity.class);
					bundle = new Bundle();
					bundle.putString("bank_card_code", borrowerBankCardCode);
					bundle.putString("bank_name", borrowerBankName);
					bundle.putString("bank_img_url", borrowerBankImageUrl);
					bundle.putString("mobile", borrowerMobile);

					bundle.putString("borrower_balance", borrowerBalance);
					bundle.putString("borrower_name", borrowerName);
					bundle.putString("borrower_virtual_card_no", borrowerVirtualCardNo);
					bundle.putString("borrower_xw_name", borrowerXwName);
					bundle.putString("borrower_xw_address", borrowerXwAddress);
					intent.putExtras(bundle);
					startActivity(intent);
					break;
				case 2:
					intent = new Intent(getActivity(), XwWebActivity.class);
					bundle = new Bundle();
					bundle.putInt("input", 12);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.fra_account_overdue_rl:// 关注逾期
			startActivity(new Intent(getActivity(), MyOverdueInvestActivity.class));
			break;
		case R.id.fra_account_warning_rl:// 关注预警
			startActivity(new Intent(getActivity(), MyWarningInvestActivity.class));
			break;
		}
	}

	/**
	 * "确定" opens the web flow with input 0. The two link buttons open AboutEvvolinActivity at index
	 * 6 and index 7, and every button dismisses the dialog.
	 */
	private void showBankCardDialog() {
		// Called from handleResult on each successful load with xwStatus 0 and from the custody
		// rows in onClick, so a new dialog is built on every call.
		AgreementDialog.Builder builder = new AgreementDialog.Builder(getActivity());
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(getActivity(), XwWebActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("input", 0);
				intent.putExtras(bundle);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		builder.setCloseButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only dismisses the dialog; it appears again on the next successful load
				// while xwStatus is still 0.
				dialog.dismiss();
			}
		});
		builder.setActionButton("什么是银行存管", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(getActivity(), AboutEvvolinActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 6);
				intent.putExtras(bundle);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		builder.setActButton("《划转资金协议》", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(getActivity(), AboutEvvolinActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 7);
				intent.putExtras(bundle);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Data is fetched on resume only when getCurrentTab() returns 4. Otherwise the page keeps its
		// last state until a pull-to-refresh.
		if (((IndexActivity) getActivity()).getCurrentTab() == 4) {
			loadAccountData();
		}
		// Paired with onPageEnd in onPause under the same tag, so the analytics page time covers
		// the span between resume and pause.
		MobclickAgent.onPageStart(tag); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(tag);// 统计页面结束
	}

	/**
	 * Used both as the log tag and as the analytics page name.
	 */
	private String tag = "AccountFragment";
	private Boolean firstLoad = true;

	/**
	 * 松手后，触发刷新
	 */
	@Override
	public void onRefresh() {
		// The refresh spinner is turned off later, in handleResult or onLoadFailed, not here.
		loadAccountData();
	}

	/**
	 * Each instance has its own handler, created in onCreateView, so a load reports back to the
	 * fragment that started it.
	 */
	private FragmentHandler handler;

	/**
	 * Static, and it holds the fragment only through a WeakReference, so a pending message does
	 * not keep a destroyed fragment reachable.
	 */
	static class FragmentHandler extends Handler {
		WeakReference<AccountFragment> fragmentRef;

		FragmentHandler(AccountFragment fragment) {
			fragmentRef = new WeakReference<AccountFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// If the fragment has been collected, fragment is null and the next line throws
			// NullPointerException; the generic catch below ignores it, so the message is dropped.
			AccountFragment fragment = fragmentRef.get();
			ApiResponse content;
			try {

				((IndexActivity) fragment.getActivity()).hideLoading();
				content = (ApiResponse) msg.obj;
				fragment.handleResult(content);
			} catch (JSONException e) {
				((IndexActivity) fragment.getActivity()).hideLoading();
				e.printStackTrace();
			} catch (Exception e) {
				// 忽略其他异常
			}

		}
	}

}
