/*
 * Lists the user's message alert settings inside MyNewsCenterActivity and opens an edit screen for
 * a tapped entry. requestAlerts shows the host's loading indicator, fetches the settings on a
 * worker thread and posts an ApiResponse to AlertHandler, which hides the indicator and passes it
 * to showAlerts. showAlerts turns each entry except push_type 1 into a PageInfo and sets a new
 * MessageAdapter, and the item click reads from that same list. The request runs on creation and
 * again on every resume.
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
import android.widget.ListView;

import com.evvolin.R;
import com.evvolin.activity.MyNewsCenterActivity;
import com.evvolin.activity.StationNewsAlertActivity;
import com.evvolin.adapter.MessageAdapter;
import com.evvolin.api.MessageApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.model.PageInfo;
import com.evvolin.util.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息中心 - 提醒服务
 */
public class MynewscenterAlertserviceFragment extends BaseFragment {
	private String LOG_TAG = "MynewscenterAlertserviceFragment";
	private int loadCount, pageNumber, totalCount, pageSize;
	private ListView alertListView;// 提醒设置列表
	private MessageAdapter alertAdapter;// 提醒设置适配器

	private ArrayList<PageInfo> alertList;// 提醒设置集合

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.fra_mynewscenter_alertservice_layout, container,
				false);
		// This instance's own handler, holding the fragment through a weak reference.
		alertHandler = new AlertHandler(this);
		bindViews(v);
		// setupList starts requestAlerts, so alertHandler must already be assigned for the
		// worker's sendMessage.
		setupList();
		return v;
	}

	// 绑定控件
	private void bindViews(View v) {
		alertListView = (ListView) v.findViewById(R.id.fra_mynewscenter_listview);
	}

	// 处理数据列表
	private void setupList() {
		requestAlerts();
		alertListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				Intent intent = new Intent(getActivity(),
						StationNewsAlertActivity.class);
				Bundle bundle = new Bundle();
				// position indexes alertList, the same list handed to MessageAdapter, and the five
				// settings go to StationNewsAlertActivity as int extras under their JSON key
				// names.
				bundle.putInt("message", alertList.get(position).getMessage());
				bundle.putInt("push_type", alertList.get(position).getPushType());
				bundle.putInt("sms", alertList.get(position).getSms());
				bundle.putInt("wechat", alertList.get(position).getWechat());
				bundle.putInt("app", alertList.get(position).getApp());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	// 获取提醒设置
	private void requestAlerts() {
		((MyNewsCenterActivity) getActivity()).showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(
							MessageApi.getMessageSettings());
					Log.e(LOG_TAG, jsonObject.toString());
					Message msg = new Message();
					if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
						// A success reply carries result_list and result_page_count; any other
						// code carries result_message instead.
						msg.obj = new ApiResponse(
								jsonObject.getInt("result_code"),
								jsonObject.getJSONArray("result_list"),
								jsonObject.getInt("result_page_count"));
					} else {
						msg.obj = new ApiResponse(
								jsonObject.getInt("result_code"),
								jsonObject.getString("result_message"));
					}
					alertHandler.sendMessage(msg);
				} catch (IOException e) {
					// On an IO or JSON error no message is posted, so the loading indicator is
					// hidden here instead of in AlertHandler.
					hideLoading();
					e.printStackTrace();
				} catch (JSONException e) {
					hideLoading();
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 显示提醒设置
	private void showAlerts(ApiResponse response) throws JSONException {

		if (response.getCode() == AppUtils.STATUS_OK) {// 成功
			alertList = new ArrayList<PageInfo>();
			for (int i = 0; i < response.getList().length(); i++) {
				// Entries with push_type 1 are left out. Example: a result_list with push_type
				// values 1, 2 and 3 yields two rows.
				if (response.getList().getJSONObject(i).getInt("push_type") != 1) {// 跳过push_type为1的项
					PageInfo pageinfo = new PageInfo();
					pageinfo.setMessage(response.getList().getJSONObject(i)
							.getInt("message"));
					pageinfo.setPushType(response.getList().getJSONObject(i)
							.getInt("push_type"));
					pageinfo.setSms(response.getList().getJSONObject(i)
							.getInt("sms"));
					pageinfo.setWechat(response.getList().getJSONObject(i)
							.getInt("wechat"));
					pageinfo.setApp(response.getList().getJSONObject(i)
							.getInt("app"));
					alertList.add(pageinfo);
				}
			}
			alertAdapter = new MessageAdapter(getActivity(), alertList);
			alertListView.setAdapter(alertAdapter);
		} else {// 加载失败
			// Failure codes go to handleResponse, and the list view keeps its previous adapter.
			handleResponse(response);
		}
	}

	private AlertHandler alertHandler;

	/**
	 * Holds the fragment weakly and drops the reply if the fragment is gone or detached; the
	 * loading indicator is hidden before showAlerts runs, and again if parsing throws.
	 */
	static class AlertHandler extends Handler {
		WeakReference<MynewscenterAlertserviceFragment> fragmentRef;

		AlertHandler(MynewscenterAlertserviceFragment fragment) {
			fragmentRef = new WeakReference<MynewscenterAlertserviceFragment>(
					fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MynewscenterAlertserviceFragment fragment = fragmentRef
					.get();
			if (fragment == null
					|| fragment.getActivity() == null) {
				return;
			}
			try {
				((MyNewsCenterActivity) fragment.getActivity())
						.hideLoading();
				fragment.showAlerts((ApiResponse) msg.obj);
			} catch (JSONException e) {
				((MyNewsCenterActivity) fragment.getActivity())
						.hideLoading();
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on each resume, so with the call made during onCreateView the first display starts
		// two requests; each successful reply replaces the adapter.
		requestAlerts();
	}
}
