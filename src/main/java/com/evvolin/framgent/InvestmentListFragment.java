/*
 * Shows the investment records of the project open in the host InvestInformationActivity, whose
 * projectId is read when the view is created. requestData fetches the ranking from ProjectApi on a
 * new thread and posts an ApiResponse to a main-thread handler. The handler drops the reply once
 * the fragment is detached and otherwise calls showResult. showResult puts the reply's message in
 * the title and, on success, turns result_list into InvestRecord objects behind a fresh
 * InvestRecordAdapter whose first row is a header. An IO or JSON failure posts nothing, so the
 * screen stays as it was.
 */
package com.evvolin.framgent;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.InvestInformationActivity;
import com.evvolin.api.ProjectApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.view.ListViewForScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投资列表.
 */
public class InvestmentListFragment extends BaseFragment {

	private TextView titleText;
	private ListViewForScrollView listView;

	private Context context;
	private InvestRecordAdapter adapter;
	private String pageName = "InvestmentListFragment";

	/**
	 * Plain holder for one parsed record; each field holds a string taken from one key of a
	 * result_list item.
	 */
	class InvestRecord {
		public String username;
		public String projectRates;
		public String amount;
		public String time;
		public String memo;

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getProjectRates() {
			return projectRates;
		}

		public void setProjectRates(String projectRates) {
			this.projectRates = projectRates;
		}

		public String getAmount() {
			return amount;
		}

		public void setAmount(String amount) {
			this.amount = amount;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getMemo() {
			return memo;
		}

		public void setMemo(String memo) {
			this.memo = memo;
		}
	}

	private ArrayList<InvestRecord> records;
	private InvestRecord currentRecord;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fra_investmentlist_for_act_invest_information_layout,
				container, false);
		bindViews(view);
		loadProjectRecords();
		return view;
	}

	private void bindViews(View view) {
		titleText = (TextView) view
				.findViewById(R.id.fra_investmentlist_for_act_invest_information_title);
		listView = (ListViewForScrollView) view
				.findViewById(R.id.fra_investmentlist_for_act_invest_information_lv);

	}

	private void loadProjectRecords() {
		// The host must be an InvestInformationActivity, or this cast throws ClassCastException.
		requestData(((InvestInformationActivity) getActivity()).projectId);
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// A reply that arrives after the fragment is detached is dropped, since showResult
			// passes the activity to the adapter.
			if (getActivity() == null) {
				return;
			}
			try {
				showResult((ApiResponse) msg.obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};

	private void requestData(final int projectId) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(
							ProjectApi.getProjectRank(projectId));
					Log.e(pageName, jsonObject.toString());
					Message msg = new Message();
					// Success replies also carry result_list and the page count; other codes carry
					// only the message, which showResult still puts in the title.
					if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
						msg.obj = new ApiResponse(
								jsonObject.getInt("result_code"), jsonObject
										.getString("result_message"),
								jsonObject.getJSONArray("result_list"),
								jsonObject.getInt("result_page_count"));
					} else {
						msg.obj = new ApiResponse(
								jsonObject.getInt("result_code"), jsonObject
										.getString("result_message"));
					}
					handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	private void showResult(ApiResponse apiResponse) throws JSONException {
		// The title is set for every code, so on success it also shows the server's message.
		titleText.setText(apiResponse.getMessage());
		if (apiResponse.getCode() == AppUtils.STATUS_OK) {
			// A new list and adapter replace the old ones on each success, so a later reply never
			// appends to earlier rows.
			records = new ArrayList<InvestRecord>();
			for (int i = 0; i < apiResponse.getList().length(); i++) {
				currentRecord = new InvestRecord();
				currentRecord.setUsername(apiResponse.getList().getJSONObject(i)
						.getString("invest_username"));
				currentRecord.setProjectRates(apiResponse.getList()
						.getJSONObject(i).getString("invest_project_rates"));
				currentRecord.setAmount(apiResponse.getList().getJSONObject(i)
						.getString("invest_amount"));
				currentRecord.setTime(apiResponse.getList().getJSONObject(i)
						.getString("invest_time"));
				currentRecord.setMemo(apiResponse.getList().getJSONObject(i)
						.getString("memo"));
				records.add(currentRecord);
			}
			adapter = new InvestRecordAdapter(getActivity(), records);
			listView.setAdapter(adapter);
		} else if (apiResponse.getCode() == AppUtils.STATUS_UNAUTHORIZED || apiResponse.getCode() == AppUtils.STATUS_BAD_REQUEST) {
			// these codes are left without handling
		} else {
			// Every remaining code goes to handleResponse from BaseFragment.
			handleResponse(apiResponse);
		}
	}

	/**
	 * Lays the records out under one header row: position 0 is the header and position n shows
	 * record n-1, so three records give four rows.
	 */
	class InvestRecordAdapter extends BaseAdapter {

		public final class ViewHolder {
			public TextView usernameText;
			public TextView rateText;
			public TextView amountText;
			public TextView memoText;
			public TextView timeText;
		}

		ViewHolder holder = null;

		private Context context;
		private LayoutInflater inflater;
		private List<InvestRecord> records;

		public InvestRecordAdapter(Context context, List<InvestRecord> records) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.records = records;
		}

		@Override
		public int getCount() {
			// one extra row for the header when there is data
			return records.size() == 0 ? records.size() : records.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Header and content rows use different layouts and are told apart by the holder,
			// since a header's holder has no usernameText. A recycled view of the wrong kind is
			// not reused; for example, a content view offered for position 0 gives true != false,
			// so a header is inflated instead.
			if (convertView == null
					|| (position == 0) != (((ViewHolder) convertView.getTag()).usernameText == null)) {
				holder = new ViewHolder();
				if (position == 0) {
					convertView = inflater.inflate(
							R.layout.item_investment_list_lv_title_layout,
							null);
				} else {
					convertView = inflater
							.inflate(
									R.layout.item_investment_list_lv_content_layout,
									null);
					holder.usernameText = (TextView) convertView
							.findViewById(R.id.item_investment_list_lv_content_tv1);
					holder.memoText = (TextView) convertView
							.findViewById(R.id.item_investment_list_lv_content_tv2);
					holder.amountText = (TextView) convertView
							.findViewById(R.id.item_investment_list_lv_content_tv4);
					holder.timeText = (TextView) convertView
							.findViewById(R.id.item_investment_list_lv_content_tv5);
				}
				// Header rows get an empty holder, which the kind check above relies on.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The header has nothing to fill; content rows read record position - 1, so row 1
			// shows the first record.
			if (position != 0) {
				holder.usernameText.setText(records.get(position - 1)
						.getUsername());
				holder.memoText.setText(records.get(position - 1).getMemo());
				holder.amountText.setText(records.get(position - 1).getAmount());
				holder.timeText.setText(records.get(position - 1).getTime());
			}
			return convertView;
		}
	}

}
