/*
 * Fetches bank transfer details for recharging on a worker thread and shows them.
 * fetchRechargeInfo sends the parsed ApiResponse to handler, which hides the loading view and
 * calls showRechargeInfo. The fragment must sit inside a parent fragment whose activity is a
 * MyCapitalActivity, because the loading view is reached through
 * getParentFragment().getActivity(). A successful reply fills four text fields and makes the remit
 * view open remitInfoUrl in a browser after a confirm dialog.
 */
package com.evvolin.framgent;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.MyCapitalActivity;
import com.evvolin.api.CapitalApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.view.TwoButtonDialog;
import com.evvolin.util.AppUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MycapitalRechargesFragment extends BaseFragment{
	private String logTag = "MycapitalRechargesFragment";
	private TextView remitView;
	private TextView realNameView;
	private TextView bankCodeView;
	private TextView bankNameView;
	private TextView bankAddressView;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fra_mycapital_recharges_layout, container, false);
		initViews(view);
		// Views are found before the request starts, since the reply writes into them.
		loadData();
		return view;
	}
	
	private void loadData(){
		fetchRechargeInfo();
	}
	
	private void initViews(View v){
		remitView = (TextView)v.findViewById(R.id.fra_mycapital_recharges_remit);
		realNameView = (TextView)v.findViewById(R.id.fra_mycapital_recharges_real_name);
		bankCodeView = (TextView)v.findViewById(R.id.fra_mycapital_recharges_bank_code);
		bankNameView = (TextView)v.findViewById(R.id.fra_mycapital_recharges_bank_name);
		bankAddressView = (TextView)v.findViewById(R.id.fra_mycapital_recharges_bank_gps);
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Drops the reply when the parent fragment or its activity is gone, because the cast
			// below needs that activity.
			if(getParentFragment() == null || getParentFragment().getActivity() == null){
				return;
			}
			((MyCapitalActivity)getParentFragment().getActivity()).hideLoading();
			showRechargeInfo((ApiResponse)msg.obj);
		}
	};
	
	private void fetchRechargeInfo(){
		((MyCapitalActivity)getParentFragment().getActivity()).showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
   				try {
					JSONObject response = new JSONObject(CapitalApi.getCapitalRemit());
					Message msg = new Message();
					Log.e(logTag, response.toString());
					// Only an OK reply is read with result_object; other replies keep just the
					// code and message for handleResponse.
					if(response.getInt("result_code") == AppUtils.STATUS_OK){
						msg.obj = new ApiResponse(response.getInt("result_code"), response.getString("result_message"), response.getJSONObject("result_object"));
					}else{
						msg.obj = new ApiResponse(response.getInt("result_code"), response.getString("result_message"));
					}
					handler.sendMessage(msg);
				} catch (IOException e) {
					// On failure no message is sent, so the loading view is hidden here and the
					// fields keep their layout text.
					hideLoading();
					e.printStackTrace();
				} catch (JSONException e) {
					hideLoading();
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void showRechargeInfo(ApiResponse response){
		if(response.getCode() == AppUtils.STATUS_OK){
			// The five keys are read in order, and a missing one throws. Fields set before it stay
			// filled, and the remit view gets no listener because remitInfoUrl is read just before
			// the listener is set.
			try {
				realNameView.setText(response.getData().getString("name"));
				bankCodeView.setText(response.getData().getString("bankNum"));
				bankNameView.setText(response.getData().getString("bankName"));
				bankAddressView.setText(response.getData().getString("bankAddress"));
				final String remitInfoUrl = response.getData().getString("remitInfoUrl");
				remitView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(getActivity());
						builder.setTitle("温馨提示");
						builder.setMessage("是否在浏览器中打开转账充值指南");
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();
										// The confirmed URL opens through an ACTION_VIEW intent,
										// which the system hands to a browser or another app that
										// handles it.
										Uri uri = Uri.parse(remitInfoUrl);
										Intent it = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(it);
									}
								});
						builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			// Replies that are not OK go to handleResponse, and the fields stay unset.
			handleResponse(response);
		}
	}
}
