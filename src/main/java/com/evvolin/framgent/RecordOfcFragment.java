/*
 * Loads the record list for the host activity's id on a background thread and shows it in a list
 * view. loadRecords calls OfcApi.getOfcRecords, parses the JSON into an ApiResponse and posts it
 * to RecordHandler. RecordHandler runs showRecords on the main thread, but only while the fragment
 * and its activity still exist. showRecords turns each result_list entry into a LinkInfo row, or
 * builds a single placeholder row on STATUS_NOT_FOUND, and then resizes the list to its children.
 * onCreateView creates the handler before loadRecords starts the thread, so the worker never sees
 * it unset.
 */
package com.evvolin.framgent;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvolin.R;
import com.evvolin.activity.OFCInformationActivity;
import com.evvolin.adapter.RecordAdapter;
import com.evvolin.api.OfcApi;
import com.evvolin.model.ApiResponse;
import com.evvolin.model.LinkInfo;
import com.evvolin.util.AppUtils;
import com.evvolin.view.ListViewForScrollView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordOfcFragment extends Fragment {
	private Context context;
	private ListViewForScrollView listView;
	private RecordAdapter adapter;
	/**
	 * Set in onCreateView before the worker thread starts, because the thread posts to it once the
	 * response is parsed.
	 */
	private RecordHandler handler;
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fra_record_ofc_layout, container, false);

		handler= new RecordHandler(this);
		listView = (ListViewForScrollView)rootView.findViewById(R.id.fra_record_ofc_lv);
		// The cast requires the host activity to be OFCInformationActivity. Its getOfcId() return
		// value is used as the record id.
		String ofcId=(((OFCInformationActivity) getActivity()).getOfcId());
		loadRecords(ofcId);
		return rootView;
	}
	private void loadRecords(final String ofcId){
		Thread thread = new Thread(new Runnable() {
			public void run() {
				JSONObject recordOfc = null;
				try {
					recordOfc = new JSONObject(OfcApi.getOfcRecords(ofcId));
					Log.e("recordOfc.toString()",recordOfc.toString());
					Message msg=new Message();
					// Only a response whose code equals AppUtils.STATUS_OK carries result_list and
					// result_page_count. Any other code carries result_message. A missing key
					// throws JSONException, and then no message is posted.
					if(recordOfc.getInt("result_code")== AppUtils.STATUS_OK){
						msg.obj=new ApiResponse(recordOfc.getInt("result_code"),
								recordOfc.getJSONArray("result_list"),recordOfc.getInt("result_page_count"));
					}else{
						msg.obj=new ApiResponse(recordOfc.getInt("result_code"),recordOfc.getString("result_message"));
					}
					// The message keeps what = 0; the handler reads only obj, which is always an
					// ApiResponse here.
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
	private void showRecords(ApiResponse response) throws JSONException {

		// Any code other than STATUS_OK or STATUS_NOT_FOUND leaves the list as it was.
		if(response.getCode()== AppUtils.STATUS_OK){
			List<LinkInfo> list = new ArrayList<LinkInfo>();
			// Each element of result_list must have all four record_* string keys. A missing one
			// throws JSONException, which ends the whole rebuild before the adapter is set.
			for(int i=0;i<response.getList().length();i++){
				LinkInfo info=new LinkInfo();
				info.setUserName(response.getList().getJSONObject(i).getString("record_user_name"));
				info.setRate(response.getList().getJSONObject(i).getString("record_project_rate"));
				info.setAmount(response.getList().getJSONObject(i).getString("record_invest_amount"));
				info.setTime(response.getList().getJSONObject(i).getString("record_invest_time"));
				list.add(info);
			}
			adapter=new RecordAdapter(getActivity(), list);
			listView.setAdapter(adapter);
			// Runs after setAdapter, so the height is measured from the new rows.
			AppUtils.setListViewHeightByChildren(listView);
		}else if(response.getCode()== AppUtils.STATUS_NOT_FOUND){
			// The empty state reuses the normal row layout: one row whose only non-empty field is
			// the amount text.
			List<LinkInfo> list = new ArrayList<LinkInfo>();
			LinkInfo info=new LinkInfo();
			info.setUserName("");
			info.setRate("");
			info.setAmount("暂无推荐记录");
			info.setTime("");
			list.add(info);
			adapter=new RecordAdapter(getActivity(), list);
			listView.setAdapter(adapter);
			AppUtils.setListViewHeightByChildren(listView);
		}
	}

	/**
	 * A static class holding only a weak reference, so a pending message does not keep the
	 * fragment reachable after it is gone.
	 */
	static class RecordHandler extends Handler{
		WeakReference<RecordOfcFragment> fragmentRef;

		RecordHandler(RecordOfcFragment fragment){
			fragmentRef=new WeakReference<RecordOfcFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			RecordOfcFragment fragment = fragmentRef.get();
			// 页面已被回收时不再处理结果
			if (fragment == null || fragment.getActivity() == null) {
				return;
			}
			try {
				fragment.showRecords((ApiResponse)msg.obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
