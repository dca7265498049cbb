/*
 * Shows the paged list of debts offered for transfer in a pull-to-refresh list. Each load runs
 * DebtApi.fetchDebts on a new thread, wraps the JSON in an ApiResponse tagged with its page
 * number, and posts it to a static handler that holds the fragment weakly. fillDebts then runs on
 * the main thread, replacing the rows for page 1 and appending them for later pages. page and
 * pageCount are shared by the refresh callbacks and the reply; a failed load shows a tap-to-retry
 * panel that starts again from page 1.
 */
package com.evvolin.framgent;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.DebtsInformationActivity;
import com.evvolin.adapter.DebtAdapter;
import com.evvolin.api.DebtApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.model.ItemInfo;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.view.PullListView;
import com.evvolin.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 出让项目列表
 */
public class DebtsNormalFragment extends BaseFragment {
	private String pageName = "DebtsNormalFragment";
	private PullListView listView;
	private LinearLayout loadingBg;
	private DebtAdapter adapter;
	private ArrayList<ItemInfo> debts;
	private DebtsHandler handler;

	/**
	 * Last page requested; pageCount is the total from the last successful reply, and load-more
	 * stops there.
	 */
	private int page = 1;
	private int pageCount = 1;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fra_news_layout, container, false);
		// Must exist before initViews starts the first load, because the worker thread posts its
		// reply here.
		handler = new DebtsHandler(this);
		listView = (PullListView) root.findViewById(R.id.lv_news);
		loadingBg = (LinearLayout) root.findViewById(R.id.loading_list_bg);
		loadingBg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				page = 1;
				loadDebts(page);
			}
		});
		initViews();
		return root;
	}

	private void initViews() {
		debts = new ArrayList<ItemInfo>();
		// The load starts before debts and the adapter are set up below, but its reply is handled
		// on the main thread only after onCreateView returns, so fillDebts finds both in place.
		loadDebts(page);
		adapter = new DebtAdapter(listView, getActivity(), debts);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				page = 1;
				loadDebts(page);
			}

			@Override
			public void onLoadMore() {
				// page moves before the check: with pageCount 3, a fourth pull sets page to 4 and
				// shows the toast without sending a request.
				page++;
				if (page <= pageCount) {
					loadDebts(page);
				} else {
					Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
					listView.onRefreshComplete();
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the pull-to-refresh header, the last one the footer
				if (position == 0 || position > debts.size()) {
					return;
				}
				Intent intent = new Intent(getActivity(), DebtsInformationActivity.class);
				Bundle bundle = new Bundle();
				// Subtract one to skip the header, so list position 1 is adapter item 0.
				bundle.putInt("id", adapter.getDebtId(position - 1));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		// The adapter's own click shows only the discount notice; the position it passes is not
		// used.
		adapter.setListener(new DebtAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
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
	}

	private void loadDebts(final int pageNumber) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				// arg1 carries the requested page, so the reply knows whether to replace or append
				// even if page has changed since.
				message.arg1 = pageNumber;
				try {
					JSONObject jsonObject = new JSONObject(DebtApi.fetchDebts(pageNumber));
					if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
						// result_page_count becomes the total that fillDebts stores in pageCount.
						message.obj = new ApiResponse(0, jsonObject.getJSONArray("result_list"),
								jsonObject.getInt("result_page_count"));
					} else {
						message.obj = new ApiResponse(jsonObject.getInt("result_code"),
								jsonObject.getString("result_message"));
					}
					handler.sendMessage(message);
				} catch (IOException e) {
					// code 100 marks a failed connection
					message.obj = new ApiResponse(100);
					handler.sendMessage(message);
					e.printStackTrace();
				} catch (JSONException e) {
					// A malformed body is treated the same as a failed connection.
					message.obj = new ApiResponse(100);
					handler.sendMessage(message);
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void fillDebts(ApiResponse apiResponse, int pageNumber) throws JSONException {
		// A failed load only shows the retry panel; fillDebts leaves the rows and pageCount
		// unchanged.
		if (apiResponse.getCode() == 100) {
			loadingBg.setVisibility(View.VISIBLE);
		} else if (apiResponse.getCode() == AppUtils.STATUS_OK) {
			loadingBg.setVisibility(View.GONE);
			pageCount = apiResponse.getPage();
			// Page 1 replaces the rows, so a pull-to-refresh does not duplicate them; later pages
			// append.
			if (pageNumber == 1) {
				debts.clear();
			}
			for (int i = 0; i < apiResponse.getList().length(); i++) {
				JSONObject item = apiResponse.getList().getJSONObject(i);
				ItemInfo debt = new ItemInfo();
				debt.setId(item.getInt("debt_id"));
				debt.setName(item.getString("debt_name"));
				debt.setGuarantee(item.getString("project_guarantee"));
				debt.setAmount(item.getString("debt_amount"));
				debt.setRate(item.getString("debt_rate"));
				debt.setConvert(item.getString("debt_convert"));
				debt.setConvertRate(item.getString("debt_convertrate"));
				debt.setDuration(item.getString("debt_duration"));
				debt.setProgress(item.getString("debt_progress"));
				debt.setProgressBar(item.getInt("debt_progress_bar"));
				// half stars: 3.5 becomes 7
				debt.setCreditLevel((int) (2 * item.getDouble("project_credit_level")));
				debts.add(debt);
			}
			adapter.notifyDataSetChanged();
			listView.onRefreshComplete();
		} else {
			listView.onRefreshComplete();
			// Any other server code goes to the host activity through BaseFragment.handleResponse.
			handleResponse(apiResponse);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page timing for analytics, paired with onPageEnd in onPause.
		MobclickAgent.onPageStart(pageName);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(pageName);
	}

	private static class DebtsHandler extends Handler {
		/**
		 * The weak reference keeps a pending reply from holding a destroyed fragment alive; if the
		 * fragment has been collected, the reply is dropped.
		 */
		WeakReference<DebtsNormalFragment> fragmentRef;

		DebtsHandler(DebtsNormalFragment fragment) {
			fragmentRef = new WeakReference<DebtsNormalFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DebtsNormalFragment fragment = fragmentRef.get();
			if (fragment == null) {
				return;
			}
			try {
				fragment.fillDebts((ApiResponse) msg.obj, msg.arg1);
			} catch (JSONException e) {
				// A missing or mistyped field stops the fill part way; rows added so far are still
				// shown and the refresh indicator ends.
				fragment.adapter.notifyDataSetChanged();
				fragment.listView.onRefreshComplete();
				e.printStackTrace();
			}
		}
	}
}
