/*
 * Hosts one of several pages in a single frame, chosen by the "index" extra and switched later
 * through showFragment. The personal-info page calls submit, which stores the shown values in
 * public fields and switches to the edit page. That page's onSaveSuccess switches back to the info
 * page. The public fields are state that hosted pages can read or set through the activity. In the
 * title bar, back closes the screen and home returns to IndexActivity.
 */
package com.evvolin.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;
import com.evvolin.framgent.MymeansAuthenticationFailureFragment;
import com.evvolin.framgent.MymeansAuthenticationSuccessFragment;
import com.evvolin.framgent.MymeansAuthenticationWaitingFragment;
import com.evvolin.framgent.MymeansPersonalinformationChangeFragment;
import com.evvolin.framgent.MymeansPersonalinformationFragment;
import com.evvolin.framgent.MymeansRiskassessmentFragment;
import com.evvolin.permission.PermissionUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Implements both fragment callbacks, so the info and edit pages drive navigation through this
 * activity.
 */
public class MyMeansActivity extends BaseActivity implements
		MymeansPersonalinformationChangeFragment.OnSaveSuccessListener,
		MymeansPersonalinformationFragment.OnSubmitListener {

	/**
	 * Page number from the "index" extra; showFragment recognises only 2, 3, 5, 6, 7 and 8.
	 */
	private int pageIndex;
	private RelativeLayout titleBar;
	private TextView titleText;
	private FrameLayout contentFrame;
	private ImageButton backButton;
	private ImageButton homeButton;

	private MymeansRiskassessmentFragment riskAssessmentFragment;
	private MymeansPersonalinformationFragment personalInfoFragment;
	private MymeansPersonalinformationChangeFragment personalInfoChangeFragment;
	private MymeansAuthenticationSuccessFragment authSuccessFragment;
	private MymeansAuthenticationFailureFragment authFailureFragment;
	private MymeansAuthenticationWaitingFragment authWaitingFragment;

	FragmentManager fragmentManager;

	/**
	 * This group is filled by submit before the edit page is shown; the fields are public so
	 * hosted pages can read them.
	 */
	public String realName;
	public String idCode;
	public String phone;
	public String email;
	public String address;
	public String emergencyContact;
	public String emergencyPhone;
	public String postCode;
	public String riskType;
	public String contractInfo;
	public String contractUrl;

	public String remark;
	public Boolean idAuthenticated;
	public String riskScores;
	public int contractFlag;

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int index) {
		pageIndex = index;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// getInt returns 0 when "index" is absent, and showFragment has no case for 0, so the
		// frame stays empty.
		setPageIndex(bundle.getInt("index"));
		// initViews must come before initListeners, which uses the title views and ends by showing
		// the first page.
		initViews();
		initListeners();
	}

	private void initViews() {
		setContentView(R.layout.act_mymeans_layout);
		checkNetwork();
		titleBar = (RelativeLayout) findViewById(R.id.act_mymeans_title);
		titleText = (TextView) titleBar.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);

	}

	private void initListeners() {
		homeButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyMeansActivity.this.finish();
			}
		});
		homeButton.setBackgroundResource(R.mipmap.login);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyMeansActivity.this,
						IndexActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 4);
				intent.putExtras(bundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		// Must be assigned before showFragment, which begins its transaction on it.
		fragmentManager = getFragmentManager();
		showFragment(pageIndex);
	}

	public void showFragment(int index) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		switch (index) {
		case 2:
			titleText.setText("风险测评");
			// Each page is created on first use, and the same instance is reused on later
			// switches, so a page object survives switching away and back.
			if (riskAssessmentFragment == null)
				riskAssessmentFragment = new MymeansRiskassessmentFragment();
			transaction.replace(R.id.act_mymeans_framelayout,
					riskAssessmentFragment);
			break;
		case 3:
			titleText.setText("个人信息");
			if (personalInfoFragment == null)
				personalInfoFragment = new MymeansPersonalinformationFragment();
			transaction.replace(R.id.act_mymeans_framelayout,
					personalInfoFragment);
			break;
		case 5:
			titleText.setText("修改个人信息");
			if (personalInfoChangeFragment == null)
				personalInfoChangeFragment = new MymeansPersonalinformationChangeFragment();
			transaction.replace(R.id.act_mymeans_framelayout,
					personalInfoChangeFragment);
			break;
		// Indexes 6, 7 and 8 share this title and show the success, failure and waiting pages
		// respectively.
		case 6:
			titleText.setText("身份认证");
			if (authSuccessFragment == null)
				authSuccessFragment = new MymeansAuthenticationSuccessFragment();
			transaction.replace(R.id.act_mymeans_framelayout,
					authSuccessFragment);
			break;
		case 7:
			titleText.setText("身份认证");
			if (authFailureFragment == null)
				authFailureFragment = new MymeansAuthenticationFailureFragment();
			transaction.replace(R.id.act_mymeans_framelayout,
					authFailureFragment);
			break;
		case 8:
			titleText.setText("身份认证");
			if (authWaitingFragment == null)
				authWaitingFragment = new MymeansAuthenticationWaitingFragment();
			transaction.replace(R.id.act_mymeans_framelayout,
					authWaitingFragment);
			break;
		}
		// An index with no case still commits an empty transaction, leaving the current page and
		// title unchanged.
		transaction.commit();
	}

	@Override
	public void onSaveSuccess() {
		// After a save the info page is shown again, reusing its cached instance.
		showFragment(3);
	}

	// 跳转到个人信息修改页面，并传值
	@Override
	public void submit(String realName, String phone, Boolean idAuthenticated,
					   String email, String address, String postCode,
					   String emergencyContact, String emergencyPhone) {
		this.realName = realName;
		this.phone = phone;
		this.idAuthenticated = idAuthenticated;
		this.email = email;
		this.address = address;
		this.postCode = postCode;
		this.emergencyContact = emergencyContact;
		this.emergencyPhone = emergencyPhone;
		// The fields are stored before the switch, so the edit page finds them set when it starts.
		showFragment(5);
	}

	private String TAG2 = "MyMeansActivity";

	/*
	 * 请求权限
	 */
	public void requestPermissions() {
		// Asks for PermissionUtil.storagePermissions; both outcomes are ignored here.
		requestPermissions(PermissionUtil.storagePermissions, false,
				new PermissionCallback() {
					@Override
					public void onGranted() {

					}

					@Override
					public void onDenied() {

					}
				});
	}

	public Boolean isAgreed = false;

	@Override
	protected void onResume() {
		super.onResume();
		// Reports resume here and pause below to Umeng analytics as a pair for this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
