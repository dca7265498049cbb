/*
 * Shows a paged list of recharge records and loads one page per request. loadRecords fetches a
 * page on a worker thread and sends the parsed ApiResponse, tagged with its page number, to
 * RechargeHandler, which calls showRecords on the UI thread. Network or parse failures go through
 * postLoadFailed instead. showRecords fills the records list that RechargeRecordAdapter also
 * holds, so notifyDataSetChanged redraws it. currentPage and pageCount are shared by the pull
 * listener and these methods, and they decide whether load-more asks for another page.
 */
package com.evvolin.framgent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.MyCapitalActivity;
import com.evvolin.api.CapitalApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.view.PullListView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MycapitalRechargerecordsFragment extends BaseFragment{
	private String logTag = "MycapitalRechargerecordsFragment";
	/**
	 * Page last requested. It starts at 1, pull-to-refresh resets it to 1, load-more raises it,
	 * and postLoadFailed can lower it again.
	 */
	private int currentPage = 1;
	/**
	 * Total pages reported by the last successful reply; load-more stops sending requests once
	 * currentPage passes it.
	 */
	private int pageCount = 1;
	private PullListView listView;
	private RechargeHandler mHandler;
	private RechargeRecordAdapter adapter;
	private ArrayList<RechargeRecord> records;
	private RechargeRecord record;
	private LinearLayout noMessageLayout;
	private TextView jumpView;
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fra_mycapital_rechargerecord_layout, container, false);
		// Created before initList starts the first request, because the worker thread delivers its
		// reply through this handler.
		mHandler = new RechargeHandler(this);
		initViews(view);
		initList();
		return view;
	}
	
	private void initViews(View v){
		listView = (PullListView) v.findViewById(R.id.fra_my_capital_rechargerecords_lv);
		noMessageLayout = (LinearLayout) v.findViewById(R.id.nomessage_list_bg);
		jumpView = (TextView)v.findViewById(R.id.nomessage_jump);
	}
	
	private void initList(){
		// The request starts before records and the adapter exist, but its reply reaches
		// showRecords only through mHandler, after this method has returned, so the list is in
		// place by then.
		loadRecords(currentPage);
		records = new ArrayList<RechargeRecord>();
		// The adapter keeps this same list object, so later changes to records appear after
		// notifyDataSetChanged.
		adapter = new RechargeRecordAdapter(getActivity(), records);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	currentPage = 1;
       			loadRecords(currentPage);
            }
            @Override
            public void onLoadMore() {
            	currentPage++;
            	// For example, with pageCount 3 and currentPage 3, load-more makes currentPage 4;
            	// no request is sent, a toast is shown and the pull spinner is closed.
            	if(currentPage <= pageCount){
            		loadRecords(currentPage);
            	}else{
            		Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
            		listView.onRefreshComplete();
            	}
            }
        });
	}
	
	/**
	 * Shows the loading view through the host activity, which must be a MyCapitalActivity for this
	 * cast, then runs the request off the UI thread.
	 */
	private void loadRecords(final int page){
		((MyCapitalActivity)getActivity()).showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
   				// On network or parse failure no message is sent, so the catch blocks hide the
   				// loading view and end the refresh through postLoadFailed.
   				try {
					JSONObject response = new JSONObject(CapitalApi.fetchChargeRecords(page));
					Log.e(logTag, response.toString());
					Message msg = new Message();
					// arg1 carries the requested page so showRecords can tell a first page, which
					// replaces the list, from a later one, which appends.
					msg.arg1 = page;
					// Only a result_code equal to AppUtils.STATUS_OK carries result_list and
					// result_page_count. Any other code is read with result_message alone.
					if(response.getInt("result_code") == AppUtils.STATUS_OK){
						msg.obj = new ApiResponse(response.getInt("result_code"), response.getJSONArray("result_list"), response.getInt("result_page_count"));
					}else{
						msg.obj = new ApiResponse(response.getInt("result_code"), response.getString("result_message"));
					}
					mHandler.sendMessage(msg);
				} catch (IOException e) {
					postLoadFailed(page);
					e.printStackTrace();
				} catch (JSONException e) {
					postLoadFailed(page);
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Posted through mHandler so the view and currentPage changes run on the UI thread, like
	 * showRecords.
	 */
	private void postLoadFailed(final int page){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				hideLoading();
				listView.onRefreshComplete();
				// Undoes the load-more step for a page that failed, so the next load-more asks for
				// it again: if page 3 fails while currentPage is 3, it goes back to 2. Page 1 is
				// never lowered, and nothing changes if a refresh has moved currentPage since.
				if(page > 1 && currentPage == page){
					currentPage = page - 1;
				}
			}
		});
	}
	
	/**
	 * Throws JSONException when a record lacks one of the four fields; records added before that
	 * one stay in the list.
	 */
	private void showRecords(ApiResponse response, int page) throws JSONException{
		if(response.getCode() == AppUtils.STATUS_OK){
			noMessageLayout.setVisibility(View.GONE);
			// Taken from every successful page, so load-more follows the latest count the server
			// reports.
			pageCount = response.getPage();
			// A first page replaces the list, which also covers pull-to-refresh; later pages are
			// appended.
			if(page == 1){
				records.clear();
			}
			for(int i = 0;i < response.getList().length();i++){
				record = new RechargeRecord();
				record.setStatusDesc(response.getList().getJSONObject(i).getString("status_desc"));
				record.setAmount(response.getList().getJSONObject(i).getString("amount"));
				record.setRequestNum(response.getList().getJSONObject(i).getString("request_num"));
				record.setOperateTime(response.getList().getJSONObject(i).getString("operate_time"));
				records.add(record);
			}
			adapter.notifyDataSetChanged();
			listView.onRefreshComplete();
		}else if(response.getCode() == AppUtils.STATUS_NOT_FOUND){
			if(page == 1){
				records.clear();
			}
			adapter.notifyDataSetChanged();
			listView.onRefreshComplete();
			noMessageLayout.setVisibility(View.VISIBLE);
			// The jump link reopens MyCapitalActivity with index 1 in its extras and finishes the
			// current activity.
			jumpView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), MyCapitalActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("index", 1);
					intent.putExtras(bundle);
					startActivity(intent);
					getActivity().finish();
				}
			});
		}else{
			// Any other code leaves the list unchanged and only ends the refresh before
			// handleResponse deals with the reply.
			adapter.notifyDataSetChanged();
			listView.onRefreshComplete();
			handleResponse(response);
		}
	}
	
	/**
	 * Static and holding the fragment only weakly, so a queued reply does not keep the fragment
	 * reachable; replies that arrive after the fragment is gone or detached are dropped.
	 */
	static class RechargeHandler extends Handler{
		WeakReference<MycapitalRechargerecordsFragment> fragmentRef;
		RechargeHandler(MycapitalRechargerecordsFragment fragment){
			fragmentRef = new WeakReference<MycapitalRechargerecordsFragment>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MycapitalRechargerecordsFragment fragment = fragmentRef.get();
			if (fragment == null || fragment.getActivity() == null) {
				return;
			}
			try {
				// hideLoading runs after showRecords, so a JSONException skips it; the catch
				// repeats it and also ends the refresh.
				fragment.showRecords((ApiResponse)msg.obj, msg.arg1);
				((MyCapitalActivity)fragment.getActivity()).hideLoading();
			} catch (JSONException e) {
				((MyCapitalActivity)fragment.getActivity()).hideLoading();
				fragment.adapter.notifyDataSetChanged();
				fragment.listView.onRefreshComplete();
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Plain holder for one record's four string fields, filled in by showRecords.
	 */
	class RechargeRecord{
		public String requestNum;
		public String amount;
		public String statusDesc;
		public String operateTime;
		public String getRequestNum() {
			return requestNum;
		}
		public void setRequestNum(String requestNum) {
			this.requestNum = requestNum;
		}
		public String getAmount() {
			return amount;
		}
		public void setAmount(String amount) {
			this.amount = amount;
		}
		public String getStatusDesc() {
			return statusDesc;
		}
		public void setStatusDesc(String statusDesc) {
			this.statusDesc = statusDesc;
		}
		public String getOperateTime() {
			return operateTime;
		}
		public void setOperateTime(String operateTime) {
			this.operateTime = operateTime;
		}
		
	}
	
	/**
	 * Adapter with one row per entry in the fragment's records list.
	 */
	class RechargeRecordAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private List<RechargeRecord> records;
		private Context context;
		ViewHolder holder = null;
		public RechargeRecordAdapter(Context context, List<RechargeRecord> records){
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			this.records = records;
		}
		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are list positions, so they shift when the list is cleared or a new first
			// page replaces it.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when no recycled view is given and caches its TextViews in a
			// ViewHolder tag, so reused rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_fra_mycapital_rechargerecords_layout, null);
				holder.amountView = (TextView)convertView.findViewById(R.id.item_fra_mycapital_rechragerecords_amount);
				holder.operateTimeView = (TextView)convertView.findViewById(R.id.item_fra_mycapital_rechragerecords_operate_time);
				holder.requestNumView = (TextView)convertView.findViewById(R.id.item_fra_mycapital_rechragerecords_request_num);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.amountView.setText(records.get(position).getAmount());
			holder.operateTimeView.setText(records.get(position).getOperateTime());
			holder.requestNumView.setText(records.get(position).getRequestNum());
			return convertView;
		}
		public final class ViewHolder{
			public TextView amountView;
			public TextView operateTimeView;
			public TextView statusView;
			public TextView requestNumView;
		}
	}
	
}
