/*
 * Loads an HTML page for the path held in url and shows it in a JavaScript-enabled WebView.
 * onCreateView creates the handler, then starts a worker thread that fetches the page JSON through
 * InfoApi and wraps the result code with either result_object or result_message in an ApiResponse.
 * The response goes to DisclosureHandler, which calls handleResult on the main thread.
 * handleResult renders the "content" field on success and passes any other code to handleResponse.
 */
package com.evvolin.framgent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evvolin.R;
import com.evvolin.api.InfoApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseInformationDisclosureFragment extends BaseFragment {
	

	private WebView webView;
	/**
	 * Must be assigned before the view is created, because onCreateView reads it once and sends it
	 * straight to the request.
	 */
	public String url;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fra_leader_layout, container,
				false);
		// Created before requestDisclosure starts the worker thread, so the thread always has a
		// handler to send to.
		disclosureHandler = new DisclosureHandler(this);
		webView = (WebView) layout.findViewById(R.id.fra_leader_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		

		requestDisclosure(url);
		return layout;
	}
	
	private void requestDisclosure(final String url) {

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					JSONObject jsonObject = new JSONObject(
							InfoApi.fetchPageByPath(url));
					Log.e("about", jsonObject.toString());

					Message msg = new Message();
					// On success result_object is optional, while a failure must carry
					// result_message. An IOException or JSONException is only printed, so no
					// message is sent and the web view stays empty.
					if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {

						msg.obj = new ApiResponse(jsonObject.getInt("result_code"),
								jsonObject.optJSONObject("result_object"));

					} else {

						msg.obj = new ApiResponse(jsonObject.getInt("result_code"),
								jsonObject.getString("result_message"));

					}
					disclosureHandler.sendMessage(msg);

				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	/**
	 * One per fragment, so each page's reply reaches its own web view. It is created on the main
	 * thread without a Looper argument, so handleMessage runs there.
	 */
	private DisclosureHandler disclosureHandler;

	private static class DisclosureHandler extends Handler {
		WeakReference<BaseInformationDisclosureFragment> fragmentRef;

		DisclosureHandler(BaseInformationDisclosureFragment mFragment) {
			fragmentRef = new WeakReference<>(mFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The handler holds only a weak reference, so a reply that arrives after the fragment
			// has been collected is dropped here.
			BaseInformationDisclosureFragment fragment = fragmentRef.get();
			// 页面已被回收时忽略结果
			if (fragment != null) {
				fragment.handleResult((ApiResponse) msg.obj);
			}
		}
	}

	private void handleResult(ApiResponse res) {
		if (res.getCode() == AppUtils.STATUS_OK) {
			try {
				StringBuilder text = new StringBuilder(res.getData().getString("content"));
				// The content is rendered as UTF-8 HTML. With a null base URL, relative paths in
				// it resolve against about:blank.
				webView.loadDataWithBaseURL(null, text.toString(), "text/html",
						"utf-8", null);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			handleResponse(res);
		}
	}

}
