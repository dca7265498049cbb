/*
 * Shows the details of one OFC, chosen by the "ofc_id" string extra of the launching intent, and
 * hosts three tabbed fragments beneath them. onCreate binds the views, opens the first tab and
 * then calls requestOfcInfo. requestOfcInfo fetches the record on a worker thread and hands an
 * ApiResponse to responseHandler. On the main thread, showOfcInfo then fills the header, skill
 * tags and honor list. Tab clicks go through onClick to selectTab, which restyles the three tab
 * labels and shows one fragment while hiding the others. Umeng analytics is told of each resume
 * and pause.
 */
package com.evvolin.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.api.OfcApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.framgent.CommentOfcFragment;
import com.evvolin.framgent.ProductOfcFragment;
import com.evvolin.framgent.RecordOfcFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener only for the three tab labels, which initViews registers with
 * it; every other button gets its own anonymous listener.
 */
public class OFCInformationActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * resetTabs and selectTab restyle all three labels together, so initViews must bind each one
	 * before selectTab first runs.
	 */
	private TextView productTab, recordTab, commentTab;
	private FrameLayout fragmentContainer;
	/**
	 * Each fragment stays null until its tab is first selected; from then on the same instance is
	 * hidden and shown rather than recreated.
	 */
	private ProductOfcFragment productFragment;
	private RecordOfcFragment recordFragment;
	private CommentOfcFragment commentFragment;
	/**
	 * Taken in onCreate before selectTab(0), which begins its transaction from it.
	 */
	FragmentManager fragmentManager;

	// 标题栏组件
	private RelativeLayout titleBar;
	private TextView titleText;
	private ImageButton backButton, homeButton;
	
	//OFC信息
	private LinearLayout infoLayout;
	/**
	 * Filled by showOfcInfo once the request succeeds; callButton also passes callPhoneView2 to
	 * the call dialog.
	 */
	private TextView nameText, numberText, workTimeText, companyText, goodRateText,callPhoneView1,callPhoneView2;
	private ImageView avatarImage, verifiedIcon;
	private TextView callButton, secondButton;

	// 蓝块
	private RelativeLayout blueColumn1, blueColumn2, blueColumn3, goodView;
	private TextView column1Text, column2Text, column3Text, introText,
			honorText;

	private ScrollView scrollView;

	
	public String getOfcId() {
		return ofcId;
	}

	/**
	 * Set once in onCreate from the "ofc_id" string extra and used as the request key; the public
	 * getter exposes it to other code.
	 */
	private String ofcId;

	public void setOfcId(String ofcId) {
		this.ofcId = ofcId;
	}

	/**
	 * Order matters here. initViews must run before selectTab and showOfcInfo touch the tab labels
	 * and header views. The request starts last, and its reply is handled on the main thread only
	 * after onCreate returns, so every view is bound by then.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_ofcinformation_layout);
		checkNetwork();

		fragmentManager = getFragmentManager();
		setOfcId(getIntent().getExtras().getString("ofc_id"));
		initViews();
		// 设置默认显示第一个Fragment
		selectTab(0);
		resetScroll();
		requestOfcInfo(ofcId);
	}

	/**
	 * Shows the loading indicator, then runs the network call off the main thread. The parsed
	 * reply travels to responseHandler, which hides the indicator after showOfcInfo.
	 */
	private void requestOfcInfo(final String ofcId) {
		showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// OfcApi.getOfc returns the raw reply body; a body that is not a JSON object
					// throws JSONException and lands in the catch below.
					JSONObject response = new JSONObject(OfcApi.getOfc(ofcId));
					Log.e("", response.toString());
					Message msg = new Message();
					// A success reply carries the record under "result_object" and any other reply
					// only a "result_message", so each branch reads a different key. showOfcInfo
					// later branches on the same code.
					if (response.getInt("result_code") == AppUtils.STATUS_OK) {
						msg.obj = new ApiResponse(
								response.getInt("result_code"),
								response.getJSONObject("result_object"));
					} else {
						msg.obj = new ApiResponse(
								response.getInt("result_code"),
								response.getString("result_message"));
					}
					responseHandler.sendMessage(msg);
				} catch (IOException e) {
					// On a network or parse failure no message is sent, so the loading indicator
					// is cleared here and the views keep their layout defaults.
					hideLoading();
					e.printStackTrace();
				} catch (JSONException e) {
					hideLoading();
					e.printStackTrace();
				}
			}
		}).start();
	}

	// Handler实例，处理由新建线程发来的数据
	private Handler responseHandler = new Handler() {
		// Runs on the main thread, where view updates are allowed; the loading indicator is hidden
		// whether or not the record parses.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				showOfcInfo((ApiResponse) msg.obj);
				hideLoading();
			} catch (JSONException e) {
				hideLoading();
				e.printStackTrace();
			}
		}
	};

	// 显示OFC的详细信息
	private void showOfcInfo(ApiResponse rsp) throws JSONException {
		// Only a success code fills the screen; any other code goes to handleResponse.
		if (rsp.getCode() == AppUtils.STATUS_OK) {
			nameText.setText(rsp.getData().getString("ofc_name"));
			numberText.setText(rsp.getData().getInt("ofc_id") + "");
			// An ofc_out of 1 shows the company name bare; any other value prefixes it with the
			// "公司：" label.
			if (rsp.getData().getInt("ofc_out") == 1) {
				companyText.setText(rsp.getData()
						.getString("ofc_company_name"));
			} else {
				companyText.setText("公司："
						+ rsp.getData().getString("ofc_company_name"));
			}
			workTimeText.setText(rsp.getData().getString("ofc_work_time"));
			goodRateText.setText(rsp.getData().getString("ofc_good_rate"));
			// The phone number is read as a JSON int and turned into text; callButton later hands
			// this view to the call dialog.
			callPhoneView2.setText(rsp.getData().getInt("ofc_phone")+"");
			showSkillTags(rsp.getData().getJSONArray("ofc_skill_array"));
			introText.setText(rsp.getData().getString("ofc_desc"));
			String HeadUrl = rsp.getData().getString("ofc_pic_url");
			// Picasso loads the avatar only for a non-empty URL; otherwise the layout's default
			// image stays.
			if (!StringUtils.isEmpty(HeadUrl)) {
				Picasso.with(this).load(HeadUrl).into(avatarImage);
			}
			// With no honors, the qualifications header, its text and two further views are all
			// hidden, so the section disappears.
			if (rsp.getData().getJSONArray("ofc_honor_array").length() == 0) {
				View view1 = findViewById(R.id.act_ofcinformation_honor_hindview1);
				View view2 = findViewById(R.id.act_ofcinformation_honor_hindview2);
				
				blueColumn2.setVisibility(View.GONE);
				honorText.setVisibility(View.GONE);
				view1.setVisibility(View.GONE);
				view2.setVisibility(View.GONE);
			} else {
				// Joins honors with newlines and no trailing one. The loop adds the first n-1
				// entries, each followed by "\n", and the last entry is then appended alone, so
				// ["A","B","C"] gives "A\nB\nC".
				String honorTexts = "";
				for (int i = 0; i < rsp.getData().getJSONArray("ofc_honor_array")
						.length() - 1; i++) {
					honorTexts += rsp.getData().getJSONArray("ofc_honor_array")
							.getString(i)
							+ "\n";
				}
				honorTexts += rsp
						.getData()
						.getJSONArray("ofc_honor_array")
						.getString(
								rsp.getData().getJSONArray("ofc_honor_array")
										.length() - 1);
				honorText.setText(honorTexts);
			}
		} else {
			handleResponse(rsp);
		}
	}

	/**
	 * Places skills as absolutely positioned tags, four per row, inside goodView. lines is
	 * length/4 + 1, so 3 skills give 1 row, 6 give 2 rows (4 + 2) and 10 give 3 rows (4 + 4 + 2).
	 * An exact multiple of four, such as 4 or 8, lands one case higher and leaves its last row
	 * empty. An empty array gives 0, and 12 or more skills give 4 or above; these match no case,
	 * so nothing is added.
	 */
	private void showSkillTags(JSONArray jArr) throws JSONException {
		int lines = 0;
		if (jArr.length() > 0)
			lines = jArr.length() / 4 + 1;
		switch (lines) {
		case 1:
			for (int i = 0; i < jArr.length() % 4; i++) {
				TextView tag = new TextView(this);
				tag.setText(jArr.getString(i));
				styleTag(tag);
				RelativeLayout.LayoutParams tagParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// Columns start 13 dp from the left and sit 92 dp apart (79 + 13), so i = 0..3
				// gives 13, 105, 197 and 289 dp.
				tagParams.leftMargin = dpToPx(13 + i * 79 + i * 13);
				tagParams.topMargin = dpToPx(15);
				tagParams.bottomMargin = dpToPx(15);
				goodView.addView(tag, tagParams);
			}
			break;
		case 2:
			for (int i = 0; i < 4; i++) {
				TextView tag = new TextView(this);
				tag.setText(jArr.getString(i));
				styleTag(tag);
				RelativeLayout.LayoutParams tagParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				tagParams.leftMargin = dpToPx(13 + i * 79 + i * 13);
				tagParams.topMargin = dpToPx(15);
				tagParams.bottomMargin = dpToPx(15);
				goodView.addView(tag, tagParams);
			}
			for (int i = 0; i < jArr.length() % 4; i++) {
				TextView tag = new TextView(this);
				tag.setText(jArr.getString(i + 4));
				styleTag(tag);
				RelativeLayout.LayoutParams tagParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				tagParams.leftMargin = dpToPx(13 + i * 79 + i * 13);
				// The second row takes entries from index 4 and sits 51 dp from the top, 36 dp
				// below the first row.
				tagParams.topMargin = dpToPx(51);
				tagParams.bottomMargin = dpToPx(15);
				goodView.addView(tag, tagParams);
			}
			break;
		case 3:
			for (int i = 0; i < 4; i++) {
				TextView tag = new TextView(this);
				tag.setText(jArr.getString(i));
				styleTag(tag);
				RelativeLayout.LayoutParams tagParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				tagParams.leftMargin = dpToPx(13 + i * 79 + i * 13);
				tagParams.topMargin = dpToPx(15);
				goodView.addView(tag, tagParams);
			}
			for (int i = 0; i < 4; i++) {
				TextView tag = new TextView(this);
				tag.setText(jArr.getString(i + 4));
				styleTag(tag);
				RelativeLayout.LayoutParams tagParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				tagParams.leftMargin = dpToPx(13 + i * 79 + i * 13);
				tagParams.topMargin = dpToPx(51);
				tagParams.bottomMargin = dpToPx(15);
				goodView.addView(tag, tagParams);
			}
			for (int i = 0; i < jArr.length() % 4; i++) {
				TextView tag = new TextView(this);
				// The third row takes entries from index 8 and sits 88 dp from the top.
				tag.setText(jArr.getString(i + 8));
				styleTag(tag);
				RelativeLayout.LayoutParams tagParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				tagParams.leftMargin = dpToPx(13 + i * 79 + i * 13);
				tagParams.topMargin = dpToPx(88);
				tagParams.bottomMargin = dpToPx(15);
				goodView.addView(tag, tagParams);
			}
			break;
		}
	}

	/**
	 * Gives every tag the same fixed 59 x 20 dp box with white centred text on blue. With the 92
	 * dp column step, this leaves 33 dp between tags.
	 */
	private void styleTag(TextView tag) {
		tag.setTextColor(Color.WHITE);
		tag.setTextSize(12);
		tag.setBackgroundResource(R.color.blue_tint);
		tag.setHeight(dpToPx(20));
		tag.setWidth(dpToPx(59));
		tag.setGravity(Gravity.CENTER);
	}

	/**
	 * Converts dp to pixels with the screen density, rounding half away from zero. At density 1.5,
	 * 13 dp gives 19.5 + 0.5 = 20 px, and -3 dp gives -4.5 - 0.5 = -5 px.
	 */
	private int dpToPx(int dp) {
		float density = this.getResources().getDisplayMetrics().density;
		int pixels = (int) (dp * density + 0.5f * (dp >= 0 ? 1 : -1));
		return pixels;
	}

	/**
	 * Binds the scroll view and scrolls it to its top edge; onCreate calls this after the first
	 * tab's fragment is committed.
	 */
	private void resetScroll() {
		scrollView = (ScrollView) findViewById(R.id.act_ofcinformation_sv);
		scrollView.smoothScrollTo(0, 0);
	}

	/**
	 * Binds every view used later and wires all listeners. It needs the layout already set, and
	 * selectTab and showOfcInfo assume these fields are filled.
	 */
	public void initViews() {
		productTab = (TextView) findViewById(R.id.ofc_information_blue_tv1);
		recordTab = (TextView) findViewById(R.id.ofc_information_blue_tv2);
		commentTab = (TextView) findViewById(R.id.ofc_information_blue_tv3);
		productTab.setOnClickListener(this);
		recordTab.setOnClickListener(this);
		commentTab.setOnClickListener(this);
		// 初始化标题栏组件
		titleBar = (RelativeLayout) findViewById(R.id.title_ofcinformation);
		titleText = (TextView) titleBar.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);
		// 设置标题栏上标题和图标
		titleText.setText("OFC详情");
		backButton.setVisibility(View.VISIBLE);
		homeButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If IndexActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes every
				// activity above it, this one included.
				Intent intent = new Intent(OFCInformationActivity.this,
						IndexActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		//初始化OFC信息布局
		infoLayout = (LinearLayout) findViewById(R.id.ofc_information_item);
		callButton = (TextView) infoLayout.findViewById(R.id.item_ofc_btn1);
		secondButton = (TextView) infoLayout.findViewById(R.id.item_ofc_btn2);
		// Hidden with INVISIBLE rather than GONE, so the second action still takes up its space in
		// the row.
		secondButton.setVisibility(View.INVISIBLE);
		// 初始化自定义蓝块
		blueColumn1 = (RelativeLayout) findViewById(R.id.ofc_information_blue_column1);
		blueColumn2 = (RelativeLayout) findViewById(R.id.ofc_information_blue_column2);
		blueColumn3 = (RelativeLayout) findViewById(R.id.ofc_information_blue_column3);
		goodView = (RelativeLayout) findViewById(R.id.act_ofcinformation_good_view);
		// The three section headers reuse one item layout with the same text id, so each caption
		// is looked up inside its own column rather than across the whole screen.
		column1Text = (TextView) blueColumn1
				.findViewById(R.id.item_blue_column_tv);
		column2Text = (TextView) blueColumn2
				.findViewById(R.id.item_blue_column_tv);
		column3Text = (TextView) blueColumn3
				.findViewById(R.id.item_blue_column_tv);
		// 设置蓝块显示内容
		column1Text.setText("OFC简介");
		column2Text.setText("专业资质");
		column3Text.setText("擅长");
		introText = (TextView) findViewById(R.id.act_ofc_information_tv_introduce);
		honorText = (TextView) findViewById(R.id.act_ofc_information_tv_honor);
		nameText = (TextView) infoLayout.findViewById(R.id.item_ofc_name);
		numberText = (TextView) infoLayout.findViewById(R.id.item_ofc_num2);
		workTimeText = (TextView) infoLayout.findViewById(R.id.item_ofc_year2);
		companyText = (TextView) infoLayout.findViewById(R.id.item_ofc_company);
		goodRateText = (TextView) infoLayout.findViewById(R.id.item_ofc_good2);
		callPhoneView1 = (TextView) infoLayout.findViewById(R.id.item_ofc_phonenumber1);
		callPhoneView2 = (TextView) infoLayout.findViewById(R.id.item_ofc_phonenumber2);
		
		avatarImage = (ImageView) infoLayout.findViewById(R.id.item_ofc_iv);

		verifiedIcon = (ImageView) infoLayout.findViewById(R.id.item_ofc_v);
		// The dialog gets the phone view itself, so it uses whatever text showOfcInfo has put
		// there by the time of the tap.
		callButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AppUtils.showCallDialog(OFCInformationActivity.this, callPhoneView2);
			}
			
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case (R.id.ofc_information_blue_tv1):
			selectTab(0);
			break;
		case (R.id.ofc_information_blue_tv2):
			selectTab(1);
			break;
		case (R.id.ofc_information_blue_tv3):
			selectTab(2);
			break;
		}
	}

	/**
	 * Resets all three labels and hides every existing fragment in one transaction. It then
	 * highlights the chosen tab and adds that tab's fragment on first use, or shows it on later
	 * uses. Because instances are kept, each tab's fragment survives switches. An index outside
	 * 0..2 leaves every fragment hidden.
	 */
	public void selectTab(int i) {
		// 开启一个Fragment事务
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// 先重置三个标签的样式
		resetTabs();
		// 隐藏所有的Fragment
		hideFragments(fragmentTransaction);
		switch (i) {
		case 0:
			// 把标签设为蓝色
			productTab.setTextColor(getResources().getColor(R.color.white));
			productTab.setBackgroundResource(R.mipmap.three_left_blue);

			// 如果Fragment为空就新建一个实例
			// 如果不为空,就将它显示出来
			if (productFragment == null) {
				productFragment = new ProductOfcFragment();
				fragmentTransaction
						.add(R.id.ofc_information_framelayout, productFragment);
			} else {
				fragmentTransaction.show(productFragment);
			}
			break;
		case 1:
			recordTab.setTextColor(getResources().getColor(R.color.white));
			recordTab.setBackgroundResource(R.mipmap.three_middle_blue);
			if (recordFragment == null) {
				recordFragment = new RecordOfcFragment();
				fragmentTransaction.add(R.id.ofc_information_framelayout,
						recordFragment);
			} else {
				fragmentTransaction.show(recordFragment);
			}
			break;
		case 2:
			commentTab.setTextColor(getResources().getColor(R.color.white));
			commentTab.setBackgroundResource(R.mipmap.three_right_blue);
			if (commentFragment == null) {
				commentFragment = new CommentOfcFragment();
				fragmentTransaction.add(R.id.ofc_information_framelayout,
						commentFragment);
			} else {
				fragmentTransaction.show(commentFragment);
			}
			break;
		}
		fragmentTransaction.commit();
	}

	/**
	 * The null checks are needed because fragments are created lazily; only those already added
	 * are hidden.
	 */
	private void hideFragments(FragmentTransaction fragmentTransaction) {
		if (productFragment != null) {
			fragmentTransaction.hide(productFragment);
		}
		if (recordFragment != null) {
			fragmentTransaction.hide(recordFragment);
		}
		if (commentFragment != null) {
			fragmentTransaction.hide(commentFragment);
		}
	}

	/**
	 * Restores the unselected look, blue text on white left, middle and right shapes, so selectTab
	 * only has to highlight one label.
	 */
	public void resetTabs() {
		productTab
				.setTextColor(getResources().getColor(R.color.blue_common));
		productTab.setBackgroundResource(R.mipmap.three_left_white);
		recordTab
				.setTextColor(getResources().getColor(R.color.blue_common));
		recordTab.setBackgroundResource(R.mipmap.three_middle_white);
		commentTab
				.setTextColor(getResources().getColor(R.color.blue_common));
		commentTab.setBackgroundResource(R.mipmap.three_right_white);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below so Umeng analytics records when this screen is
		// visible.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);		
	}

}
