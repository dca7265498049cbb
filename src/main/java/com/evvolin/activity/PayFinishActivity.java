/*
 * Shows the result screen after a payment by placing one of three fragments (delivery, lending
 * success, transfer success) in a single container. The fragment is chosen by an index that
 * onCreate takes either from a deep-link VIEW intent or from the launching intent's extras.
 * initViews builds the title bar and then calls showFragment for that index. The delivery fragment
 * reports back through onSubmitSuccess, which switches to the lending-success fragment. A
 * Weibo-sharing permission result is forwarded to that same lending-success fragment.
 */
package com.evvolin.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;
import com.evvolin.framgent.PayFinishDebtFragment;
import com.evvolin.framgent.PayFinishFragment;
import com.evvolin.framgent.PayFinishSendFragment;
import com.umeng.analytics.MobclickAgent;

public class PayFinishActivity extends BaseActivity implements PayFinishSendFragment.SubmitCallback{
	
	private RelativeLayout titleBar;
	private TextView titleText;
	private ImageButton backButton, homeButton;
	private FrameLayout contentFrame;
	
	FragmentManager fragmentManager;
	/**
	 * Stays 1 only for a VIEW intent whose URI is null, has another host or lacks a numeric
	 * status. A plain intent with
	 * extras overwrites it.
	 */
	public int index = 1;
	
	public PayFinishSendFragment sendFragment;
	public PayFinishFragment finishFragment;
	public PayFinishDebtFragment debtFragment;

	public String investId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		// For a link whose host is investsuccess and whose query has status=2, index becomes 2. A
		// non-numeric or missing status keeps the default. invest_id is read either way and ends
		// up null if that parameter is absent.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();

			if (uri != null) {
				String host = uri.getHost();

				if (host.equals("investsuccess")) {
					String status = uri.getQueryParameter("status");
					try {
						index = Integer.parseInt(status);
					} catch (NumberFormatException e) {
						// keep the default index
					}
					
					investId = uri.getQueryParameter("invest_id");
				}
			}
		}else {
			Bundle bundle = intent.getExtras();
			
			if (bundle != null) {
				// getInt returns 0 for a missing key, so extras without "index" open the delivery
				// fragment rather than keeping the default of 1.
				index = bundle.getInt("index");
				investId = bundle.getString("invest_id");
			}
		}
		
		initViews();
		
	}

	/**
	 * Must run after onCreate has set index, because it ends by showing the fragment for that
	 * index.
	 */
	public void initViews() {
		setContentView(R.layout.act_pay_finish_layout);
		checkNetwork();
		
		fragmentManager = getFragmentManager();
		titleBar = (RelativeLayout) findViewById(R.id.act_pay_finish_title);
		titleText = (TextView) titleBar.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);
		
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back opens IndexActivity with index 4 and FLAG_ACTIVITY_CLEAR_TOP, which clears
				// activities stacked above an existing IndexActivity in the task. It then finishes
				// this screen.
				Intent i = new Intent(PayFinishActivity.this, IndexActivity.class);
				
				Bundle bundle = new Bundle();
				bundle.putInt("index", 4);
				i.putExtras(bundle);
				
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				PayFinishActivity.this.startActivity(i);
				
				finish();
			}
		});
		
		homeButton.setVisibility(View.INVISIBLE);
		
		showFragment(index);
		
	}

	/**
	 * Each case reuses its cached fragment instance and replaces the container's content with it.
	 * Any index other than 0, 1 or 2 commits an empty transaction and leaves the title and
	 * container as they were.
	 */
	public void showFragment(int index) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		switch (index) {
		case 0:
			// 配送
			titleText.setText("配送");
			
			if (sendFragment == null) {
				sendFragment = new PayFinishSendFragment();
			}
			transaction.replace(R.id.act_pay_finish_framelayout, sendFragment);
			
			break;
		case 1:
			// 出借
			titleText.setText("出借成功");
			
			if (finishFragment == null) {
				finishFragment = new PayFinishFragment();
			}
			transaction.replace(R.id.act_pay_finish_framelayout, finishFragment);
			
			break;
		case 2:
			// 受让
			titleText.setText("受让成功");
			
			if (debtFragment == null) {
				debtFragment = new PayFinishDebtFragment();
			}
			transaction.replace(R.id.act_pay_finish_framelayout, debtFragment);
			
			break;
		}
		
		transaction.commit();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		if (requestCode == PERMISSION_REQUEST_CODE) {
			
			// Counts the denied entries, and a toast appears only when more than three are denied.
			// For example, with five requested permissions and two denied, the count is 2 and
			// sharing proceeds through finishFragment. That fragment exists only once showFragment
			// has shown case 1.
			int refuseCount = 0;
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					refuseCount = refuseCount + 1;
				}
			}
			
			if (refuseCount > 3) {
				Toast.makeText(PayFinishActivity.this, "微博分享需要权限，请同意后分享", Toast.LENGTH_SHORT).show();
			}else {
				finishFragment.shareToWeibo();
			}
			
		}else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onSubmitSuccess() {
		// Called by the delivery fragment after a successful submit. It replaces that fragment
		// with the lending-success fragment in the same container.
		showFragment(1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call below so Umeng analytics can track the time this screen is
		// in the foreground.
		MobclickAgent.onResume(PayFinishActivity.this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(PayFinishActivity.this);
	}
	
}
