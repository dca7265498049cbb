/*
 * Lists, page by page, the projects that ProjectApi.getOtherProjects returns for one project id.
 * The id comes either from a VIEW intent's "id" and "project_type" query parameters or from intent
 * extras. loadProjects fetches a page on a worker thread and sends the page number and an
 * ApiResponse to handler. On the main thread, showProjects then replaces the shared projects list
 * for page 1 or appends to it, and the adapter is notified. Pull-to-refresh restarts at page 1,
 * load-more advances pageIndex, and tapping a clickable row opens InvestInformationActivity.
 */
package com.evvolin.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.adapter.InvestAdapter;
import com.evvolin.api.ProjectApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.model.ExtendedInfo;
import com.evvolin.view.PullListView;
import com.evvolin.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherProjectsActivity extends BaseActivity {

	private RelativeLayout titleBar;
	private ImageButton backButton, homeButton;
	private TextView titleText, investAmountText;

	private PullListView listView;
	private InvestAdapter projectAdapter;
	/**
	 * Shared by reference with projectAdapter; showProjects fills it on the main thread, and
	 * handler then calls notifyDataSetChanged.
	 */
	private ArrayList<ExtendedInfo> projects;
	/**
	 * The next page to fetch, counted from 1. onRefresh resets it, onLoadMore advances it, and
	 * onLoadFailed steps it back after a failed later page.
	 */
	private int pageIndex = 1;

	public int projectId;
	/**
	 * A value of 3 switches the title to the crowdfunding wording and hides the total amount. It
	 * is 1 when the extras lack it, and it stays 0 for a VIEW intent without data.
	 */
	private int projectType;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Intent intent = getIntent();
		final String action = intent.getAction();
		// A VIEW intent passes its values as URI query parameters. A missing or non-numeric "id"
		// or "project_type" makes parseInt throw NumberFormatException, and the activity closes.
		if (Intent.ACTION_VIEW.equals(action)) {
			final Uri data = intent.getData();
			if (data != null) {
				try {
					projectId = Integer
							.parseInt(data.getQueryParameter("id"));
					projectType = Integer
							.parseInt(data.getQueryParameter("project_type"));
				} catch (NumberFormatException e) {
					finish();
					return;
				}
			}
		} else {
			final Bundle extras = intent.getExtras();
			// Other launches pass the values as int extras.
			projectId = extras.getInt("id");
			projectType = extras.getInt("project_type", 1);
		}

		// initViews reads projectType for the title, so both fields must be set before it runs.
		initViews();
		initList();
	}

	private void initViews() {
		setContentView(R.layout.act_other_projects_layout);
		checkNetwork();

		listView = (PullListView) findViewById(R.id.act_other_projects_lv);
		investAmountText = (TextView) findViewById(R.id.act_other_projects_allinvestamount);

		titleBar = (RelativeLayout) findViewById(R.id.act_other_projects_title);
		titleText = (TextView) titleBar.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);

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
				Intent intent = new Intent(OtherProjectsActivity.this,
						IndexActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		titleText.setText("该借款人全部融资记录");
		if (projectType == 3)
			titleText.setText("该借款人全部众筹记录");
	}

	private void initList() {
		projects = new ArrayList<ExtendedInfo>();

		// The first page is requested before the adapter exists. Its reply is handled on the main
		// thread only after onCreate returns, by which time projectAdapter is set.
		loadProjects(pageIndex, projectId);

		projectAdapter = new InvestAdapter(OtherProjectsActivity.this, projects);
		listView.setAdapter(projectAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position 0 is the pull-to-refresh header
				if (position == 0) {
					return;
				}
				// The header row shifts list positions one ahead of adapter positions, hence
				// position - 1. Rows the adapter marks unclickable only show a toast.
				if (projectAdapter.isClickable(position - 1)) {
					Intent intent = new Intent(OtherProjectsActivity.this,
							InvestInformationActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("id",
							projectAdapter.getProjectId(position - 1));
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Toast.makeText(
							OtherProjectsActivity.this,
							"该项目已完成，因保护企业商业秘密和个人隐私不再公示。",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		listView.setOnRefreshListener(new PullListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Restarts from page 1, which showProjects treats as a replace rather than an
				// append.
				pageIndex = 1;
				loadProjects(pageIndex, projectId);
			}

			@Override
			public void onLoadMore() {
				// Advances before loading; if that page fails, onLoadFailed rolls the counter
				// back.
				pageIndex++;
				loadProjects(pageIndex, projectId);
			}

		});
	}

	/**
	 * Fetches one page on a worker thread. msg.arg1 carries the page number, so the main-thread
	 * handler knows whether to replace the rows or append to them.
	 */
	private void loadProjects(final int page, final int id) {
		showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject response = new JSONObject(
							ProjectApi.getOtherProjects(page, id));
					Log.e("Other", response.toString());
					Message msg = new Message();
					msg.arg1 = page;
					// A success reply holds a message, shown as the total amount, the page's
					// project array and a page count; any other reply holds only the code and
					// message.
					if (response.getInt("result_code") == AppUtils.STATUS_OK) {
						msg.obj = new ApiResponse(
								response.getInt("result_code"),
								response.getString("result_message"),
								response.getJSONArray("result_list"),
								response.getInt("result_page_count"));
					} else {
						msg.obj = new ApiResponse(
								response.getInt("result_code"),
								response.getString("result_message"));
					}
					handler.sendMessage(msg);
				} catch (IOException e) {
					hideLoading();
					e.printStackTrace();
					// Failures send nothing to handler, so onLoadFailed posts the cleanup to the
					// main thread instead.
					onLoadFailed(page);
				} catch (JSONException e) {
					hideLoading();
					e.printStackTrace();
					onLoadFailed(page);
				}
			}
		}).start();
	}

	private void onLoadFailed(final int page) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Steps back only when the failed page is beyond 1 and is still the latest one
				// requested. A failed page 3 leaves pageIndex at 2, so the next load-more asks for
				// 3 again; a refresh that has since reset the counter is left alone.
				if (page > 1 && pageIndex == page)
					pageIndex--;
				listView.onRefreshComplete();
				Toast.makeText(OtherProjectsActivity.this, "加载失败，请稍后重试",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private Handler handler = new Handler() {
		// Both paths notify the adapter and end the refresh indicator, so a malformed row does not
		// leave the list refreshing; rows parsed before the error stay in the list.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				showProjects((ApiResponse) msg.obj, msg.arg1);
				projectAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				hideLoading();
			} catch (JSONException e) {
				projectAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				hideLoading();
				e.printStackTrace();
			}
		}
	};

	private void showProjects(ApiResponse rsp, int page) throws JSONException {
		if (rsp.getCode() == AppUtils.STATUS_OK) {
			// The reply's message becomes the total amount text.
			investAmountText.setText(rsp.getMessage());
			if (projectType == 3)
				investAmountText.setVisibility(View.GONE);
			// Page 1 clears the list so a refresh replaces the rows; later pages append.
			if (page == 1) {
				projects.clear();
			}
			for (int i = 0; i < rsp.getList().length(); i++) {
				ExtendedInfo project = new ExtendedInfo();
				project.setId(rsp.getList().getJSONObject(i).getInt("id"));// ID
				project.setName(rsp.getList().getJSONObject(i)
						.getString("project_name"));// 项目名称
				project.setProperty(rsp.getList().getJSONObject(i)
						.getInt("project_property"));// 项目性质
				project.setCategory(rsp.getList().getJSONObject(i)
						.getInt("project_category"));// 项目类别
				project.setType(rsp.getList().getJSONObject(i)
						.getInt("project_type"));// 项目类型
				project.setAmount(rsp.getList().getJSONObject(i)
						.getString("project_amount"));// 项目金额
				project.setRate(rsp.getList().getJSONObject(i)
						.getString("project_rate"));// 收益率
				project.setRate2(rsp.getList().getJSONObject(i)
						.getString("project_rate2"));
				project.setDuration(rsp.getList().getJSONObject(i)
						.getString("project_duration"));// 投资期限
				// The credit level is doubled and truncated, so 3.5 becomes 7 and 4.2 becomes 8.
				project.setCreditLevel((int) (rsp.getList().getJSONObject(i)
						.getDouble("project_credit_level") * 2));// 信用等级
				project.setProgress(rsp.getList().getJSONObject(i)
						.getString("project_progress"));// 进度
				project.setProgressBar(rsp.getList().getJSONObject(i)
						.getInt("project_progress_bar"));// 进度条进度
				project.setGuarantee(rsp.getList().getJSONObject(i)
						.getString("project_guarantee"));// 保障
				project.setStatus(rsp.getList().getJSONObject(i)
						.getInt("project_status"));// 项目状态
				project.setPicUrl(rsp.getList().getJSONObject(i)
						.getString("project_pic_url"));// 图片地址
				project.setInvestLeader(rsp.getList().getJSONObject(i)
						.getString("invest_leader"));// 投资领袖
				projects.add(project);
			}
		} else {
			handleResponse(rsp);
		}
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
