/*
 * Shows the project's OFC list inside InvestInformationActivity, lets the user mark at most one
 * OFC for the loan, and opens an OFC detail screen when a row is tapped. onCreateView wires the
 * adapter and row listener, then calls loadOfcs, which fetches page 1 on a worker thread and posts
 * an ApiResponse to handler. On the main thread, handler calls showOfcs, which refills the list
 * and refreshes the adapter. The ofcs list is shared by the adapter, the button callback and the
 * row listener, so a position means the same entry in all three. The host must be an
 * InvestInformationActivity, because getActivity() is cast to it to read projectId and to write
 * ofcId.
 */
package com.evvolin.framgent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.InvestInformationActivity;
import com.evvolin.activity.OFCInformationActivity;
import com.evvolin.adapter.OfcSettingAdapter;
import com.evvolin.api.ProjectApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.model.ConfigInfo;
import com.evvolin.view.ListViewForScrollView;
import com.evvolin.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目OFC列表：可设一位OFC，其编号作为出借时的ofc_id（宿主的ofcId）。
 */
public class OFCFragmentforInvestInformationActivity extends BaseFragment {

	private ListViewForScrollView listView;
	/**
	 * Handed to the adapter by reference; showOfcs clears and refills this same instance rather
	 * than replacing it, so the adapter always sees the current entries.
	 */
	private ArrayList<ConfigInfo> ofcs = new ArrayList<ConfigInfo>();
	private OfcSettingAdapter adapter;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fra_ofc_for_act_invest_information_layout, container, false);
		listView = (ListViewForScrollView) view
				.findViewById(R.id.fra_ofc_for_act_invest_information_lv);
		adapter = new OfcSettingAdapter(listView, getActivity(), ofcs,
				new OfcSettingAdapter.OnOfcActionListener() {
					@Override
					public void onButtonClick(View v, String id, int position) {
						// Toggle with single choice: tapping the selected row gives set=false, so
						// every entry is cleared and ofcId becomes ""; tapping row 2 while row 0
						// is selected gives set=true, clears row 0 and marks row 2 with ofcId =
						// its id.
						boolean set = !ofcs.get(position).getSelected();
						for (ConfigInfo ofc : ofcs) {
							ofc.setSelected(false);
						}
						ofcs.get(position).setSelected(set);
						((InvestInformationActivity) getActivity()).ofcId = set ? id : "";
						// Needed after the loop because the flags changed on the model objects
						// only; without it the buttons keep their old look.
						adapter.notifyDataSetChanged();
					}
				});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(getActivity(), OFCInformationActivity.class);
				Bundle bundle = new Bundle();
				// getId() is an int, so it is turned into a string for the "ofc_id" extra.
				bundle.putString("ofc_id", String.valueOf(ofcs.get(position).getId()));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		// Like the OFC tab of the home screen, only page 1 is shown.
		loadOfcs(((InvestInformationActivity) getActivity()).projectId);
		return view;
	}

	/**
	 * Created with no Looper argument while the fragment is built, so it is bound to that thread's
	 * looper and handleMessage can touch the views; a JSONException from any item stops the refill
	 * midway and the adapter refresh is skipped.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				showOfcs((ApiResponse) msg.obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * The blocking API call runs on a new thread; success is wrapped as code 0 with result_list
	 * and page 1, any other result_code as code plus result_message, and IO or parse errors show a
	 * toast without posting to handler.
	 */
	private void loadOfcs(final int projectId) {
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(ProjectApi.getProjectOfcsPage(1, projectId));
					Message msg = new Message();
					if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
						msg.obj = new ApiResponse(0, jsonObject.getJSONArray("result_list"), 1);
					} else {
						msg.obj = new ApiResponse(jsonObject.getInt("result_code"),
								jsonObject.getString("result_message"));
					}
					// The message carries no what value; handler only reads msg.obj.
					handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					showLoadError();
				} catch (JSONException e) {
					e.printStackTrace();
					showLoadError();
				}
			}
		}).start();
	}

	/**
	 * Posted through handler so the Toast is made on the main thread; the null check covers a
	 * fragment that has been detached before the runnable runs.
	 */
	private void showLoadError() {
		handler.post(new Runnable() {
			public void run() {
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void showOfcs(ApiResponse apiResponse) throws JSONException {
		// A failed reply goes to handleResponse and the current list is left as it is.
		if (apiResponse.getCode() != AppUtils.STATUS_OK) {
			handleResponse(apiResponse);
			return;
		}
		// Clears first, so a reload replaces rather than appends; new entries start unselected,
		// while the host's ofcId is not touched here.
		ofcs.clear();
		for (int i = 0; i < apiResponse.getList().length(); i++) {
			JSONObject item = apiResponse.getList().getJSONObject(i);
			ConfigInfo ofc = new ConfigInfo();
			// Each getInt or getString throws JSONException when the key is missing or the value
			// has the wrong type, which ends the loop.
			ofc.setId(item.getInt("ofc_id"));
			ofc.setName(item.getString("ofc_name"));
			ofc.setUrl(item.getString("ofc_pic_url"));
			ofc.setCompanyName(item.getString("ofc_company_name"));
			ofc.setWorkTime(item.getString("ofc_work_time"));
			ofc.setGoodRate(item.getString("ofc_good_rate"));
			ofc.setPhone(item.getInt("ofc_phone"));
			ofc.setOut(item.getInt("ofc_out"));
			ofcs.add(ofc);
		}
		adapter.notifyDataSetChanged();
	}
}
