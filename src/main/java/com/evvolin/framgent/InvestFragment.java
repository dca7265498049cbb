/*
 * Shows the paged project list in a pull-to-refresh list and opens a project's detail screen on
 * tap. loadInvests fetches a page from ProjectApi on a new thread and posts an ApiResponse, with
 * the page number in arg1, to a ResultHandler on the main thread. That handler calls fillInvests,
 * which updates the invests list behind the adapter. page and pageCount track paging across
 * refresh, load-more and retry, and the static lastRefreshDate decides in onResume whether the
 * list is stale. The host activity must be an IndexActivity that also implements
 * BackClickListener, since getActivity() is cast to both.
 */
package com.evvolin.framgent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.InvestInformationActivity;
import com.evvolin.adapter.InvestAdapter;
import com.evvolin.api.ProjectApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.model.ExtendedInfo;
import com.evvolin.view.PullListView;
import com.evvolin.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我要出借界面.
 */
public class InvestFragment extends BaseFragment {
	private RelativeLayout titleBar;
	private ImageButton backButton, homeButton;
	private TextView titleText;
	private PullListView listView;
	private LinearLayout loadingBg;

	private InvestAdapter adapter;
	private ArrayList<ExtendedInfo> invests;
	/**
	 * Static, so every instance of this fragment shares it; onCreateView sets it to now, which
	 * keeps the first onResume from loading the list a second time.
	 */
	private static Date lastRefreshDate;
	private String pageName = "InvestFragment";

	/**
	 * The back button casts getActivity() to this interface, so a host activity that does not
	 * implement it throws ClassCastException on click.
	 */
	public static interface BackClickListener {
		public void openDrawer();
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fra_invest_layout, container,
				false);
		// The handler is created before any loadInvests call, because the worker threads post to
		// this fragment's field. The handler holds the fragment only weakly.
		handler = new ResultHandler(this);
		loadingBg = (LinearLayout) root.findViewById(R.id.loading_list_bg);
		loadingBg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the retry background starts over from page 1.
				page = 1;
				loadInvests(page);
			}
		});

		listView = (PullListView) root.findViewById(R.id.lv_invest_fra);
		titleBar = (RelativeLayout) root.findViewById(R.id.title_invest_fra);
		titleText = (TextView) titleBar.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);
		homeButton.setVisibility(View.INVISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BackClickListener) getActivity()).openDrawer();
			}
		});
		titleText.setText("我要出借");
		lastRefreshDate = new Date(System.currentTimeMillis());
		initViews();
		return root;
	}

	private void initViews() {
		invests = new ArrayList<ExtendedInfo>();
		// The first page is requested before the adapter exists. This works because the reply is
		// handled on the main thread, which cannot run it until this method has returned and the
		// adapter is set.
		loadInvests(page);

		adapter = new InvestAdapter(getActivity(), invests);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				page = 1;
				loadInvests(page);
			}

			@Override
			public void onLoadMore() {
				// page is raised first and then checked against pageCount from the last successful
				// reply; with pageCount 3 and page 3, load-more makes page 4 and shows the no-more
				// toast.
				page++;
				if (page <= pageCount) {
					loadInvests(page);
				} else {
					Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT)
							.show();
					listView.onRefreshComplete();
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position 0 is the pull-to-refresh header
				if (position == 0) {
					return;
				}
				// Adapter items sit one below the list positions, so list position 3 is adapter
				// item 2; items the adapter marks as not clickable show a notice instead of
				// opening the detail screen.
				if (adapter.isClickable(position - 1)) {
					Intent intent = new Intent(getActivity(),
							InvestInformationActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putInt("id", adapter.getProjectId(position - 1));
					Log.e("", adapter.getProjectId(position - 1) + "");
					intent.putExtras(mBundle);
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(),
							"该项目已完成，因保护企业商业秘密和个人隐私不再公示。", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private Handler handler;

	/**
	 * Static with a weak reference, so a queued reply does not keep the fragment alive; replies
	 * that arrive after the fragment is gone or detached are dropped.
	 */
	private static class ResultHandler extends Handler {
		WeakReference<InvestFragment> fragmentRef;

		ResultHandler(InvestFragment fragment) {
			fragmentRef = new WeakReference<InvestFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			InvestFragment fragment = fragmentRef.get();
			if (fragment == null || fragment.getActivity() == null) {
				return;
			}
			// A JSON error while reading items still hides the loading view and ends the pull
			// state, because fillInvests then never reaches its own onRefreshComplete call.
			try {
				fragment.fillInvests((ApiResponse) msg.obj, msg.arg1);
				((IndexActivity) fragment.getActivity()).hideLoading();
			} catch (JSONException e) {
				((IndexActivity) fragment.getActivity()).hideLoading();
				fragment.listView.onRefreshComplete();
				e.printStackTrace();
			}
		}
	}

	private int page = 1;
	private int pageCount = 1;

	/**
	 * Fetches one page on a new thread and posts the result. A network failure or a JSON failure
	 * posts code 100.
	 */
	private void loadInvests(final int pageNumber) {
		((IndexActivity) getActivity()).showLoading();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(
							ProjectApi.getProjects(pageNumber));

					Log.e(pageName,
							jsonObject.getJSONArray("result_list").toString());
					Message message = new Message();
					// arg1 carries the requested page, so fillInvests can tell a first page
					// (clear) from a later one (append) and can roll back a failed page.
					message.arg1 = pageNumber;
					message.obj = new ApiResponse(jsonObject
							.getInt("result_code"), jsonObject
							.getJSONArray("result_list"), jsonObject
							.getInt("result_page_count"));
					handler.sendMessage(message);
				} catch (IOException e) {
					// code 100 marks a failed connection
					Message message = new Message();
					message.arg1 = pageNumber;
					message.obj = new ApiResponse(100);
					handler.sendMessage(message);
					e.printStackTrace();
				} catch (JSONException e) {
					Message message = new Message();
					message.arg1 = pageNumber;
					message.obj = new ApiResponse(100);
					handler.sendMessage(message);
					e.printStackTrace();
				}
			}
		});
		thread.start();

	}

	/**
	 * Code 100 shows the retry background and code 0 hides it. For code 0, page 1 clears the list and resets the
	 * refresh stamp, while later pages append. Any other code leaves the list untouched.
	 */
	private void fillInvests(ApiResponse apiResponse, int pageNumber)
			throws JSONException {
		// A failed later page rolls page back so the next load-more asks for it again, but only if
		// no other request has changed page meanwhile. For example, if page 3 fails while page is
		// still 3, page becomes 2 and the next load-more asks for 3.
		if (apiResponse.getCode() != AppUtils.STATUS_OK && pageNumber > 1 && page == pageNumber) {
			page = pageNumber - 1;
		}
		if (apiResponse.getCode() == 100) {
			loadingBg.setVisibility(View.VISIBLE);
		} else if (apiResponse.getCode() == AppUtils.STATUS_OK) {
			loadingBg.setVisibility(View.GONE);
			pageCount = apiResponse.page;
			// Rows are built into a separate list and added only after every item has parsed, so a
			// JSONException partway through leaves invests as it was.
			ArrayList<ExtendedInfo> items = new ArrayList<ExtendedInfo>();
			for (int i = 0; i < apiResponse.getList().length(); i++) {
				ExtendedInfo extendInfo = new ExtendedInfo();
				// optInt turns a missing id into 0, while each other field uses a get call that
				// throws JSONException when its key is missing.
				extendInfo.setId(apiResponse.getList().getJSONObject(i)
						.optInt("id"));
				extendInfo.setName(apiResponse.getList().getJSONObject(i)
						.getString("project_name"));
				extendInfo.setProperty(apiResponse.getList().getJSONObject(i)
						.getInt("project_property"));
				extendInfo.setCategory(apiResponse.getList().getJSONObject(i)
						.getInt("project_category"));
				extendInfo.setType(apiResponse.getList().getJSONObject(i)
						.getInt("project_type"));
				extendInfo.setAmount(apiResponse.getList().getJSONObject(i)
						.getString("project_amount"));
				extendInfo.setRate(apiResponse.getList().getJSONObject(i)
						.getString("project_rate"));
				extendInfo.setRate2(apiResponse.getList().getJSONObject(i)
						.getString("project_rate2"));
				extendInfo.setDuration(apiResponse.getList().getJSONObject(i)
						.getString("project_duration"));
				// The credit level is doubled and truncated to an int; for example, 3.5 becomes 7
				// and 2.2 becomes 4.
				extendInfo.setCreditLevel((int) (2 * apiResponse.getList()
						.getJSONObject(i).getDouble("project_credit_level")));
				extendInfo.setProgress(apiResponse.getList().getJSONObject(i)
						.getString("project_progress"));
				extendInfo.setProgressBar(apiResponse.getList().getJSONObject(i)
						.getInt("project_progress_bar"));
				extendInfo.setGuarantee(apiResponse.getList().getJSONObject(i)
						.getString("project_guarantee"));
				extendInfo.setStatus(apiResponse.getList().getJSONObject(i)
						.getInt("project_status"));
				extendInfo.setPicUrl(apiResponse.getList().getJSONObject(i)
						.getString("project_pic_url"));
				extendInfo.setInvestLeader(apiResponse.getList().getJSONObject(i)
						.getString("invest_leader"));
				items.add(extendInfo);
			}
			// Only page 1 clears the list and restamps lastRefreshDate; a later page appends, so
			// receiving page 2 twice adds its rows twice.
			if (pageNumber == 1) {
				invests.clear();
				lastRefreshDate = new Date(System.currentTimeMillis());
			}
			invests.addAll(items);
			adapter.notifyDataSetChanged();
		}
		listView.onRefreshComplete();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking starts here under pageName and is closed by onPageEnd in onPause with the
		// same name.
		MobclickAgent.onPageStart(pageName);
		// reload when the list is older than one minute
		if (new Date(System.currentTimeMillis()).getTime()
				- lastRefreshDate.getTime() > 60000) {
			// A stale list is reloaded from page 1, which clears it and restamps lastRefreshDate
			// when the reply succeeds.
			page = 1;
			loadInvests(page);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(pageName);
	}
}
