/*
 * Shows the project's financing report as HTML in a WebView, with a spinning image until the reply
 * arrives. onCreateView starts the spin and calls loadReport, which fetches on a worker thread and
 * posts either the HTML text or an empty message. On the main thread, handler loads the HTML when
 * it is present and then stops and hides the spinner in every case. The host must be an
 * InvestInformationActivity, whose projectId picks the report.
 */
package com.evvolin.framgent;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evvolin.R;
import com.evvolin.activity.InvestInformationActivity;
import com.evvolin.api.ProjectApi;
import com.evvolin.util.AppUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 融资报告界面.
 */
public class ProjectReportFragment extends Fragment {

	private WebView webView;
	private ImageView loadingView;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Same shape as the detail tab: a spinner above a WebView.
		View view = inflater.inflate(
				R.layout.fra_item_information_for_act_invest_information_layout,
				container, false);
		loadingView = (ImageView) view
				.findViewById(R.id.fra_item_information_for_act_invest_information_loading);
		webView = (WebView) view
				.findViewById(R.id.fra_item_information_for_act_invest_information_webview);
		Animation rotate = AnimationUtils.loadAnimation(getActivity(),
				R.anim.animation_rotate_center);
		// A linear interpolator keeps the rotation at constant speed instead of easing at each
		// cycle.
		rotate.setInterpolator(new LinearInterpolator());
		loadingView.startAnimation(rotate);
		loadReport(((InvestInformationActivity) getActivity()).projectId);
		return view;
	}

	/**
	 * An empty message from sendEmptyMessage(0) has obj == null, which is how a failure reaches
	 * here and leaves the WebView blank.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				// JavaScript is enabled only when there is content to show, right before loading
				// it.
				webView.getSettings().setJavaScriptEnabled(true);
				// With a null base URL the HTML is loaded as about:blank, so relative links in the
				// report have no server address to resolve against.
				webView.loadDataWithBaseURL(null, (String) msg.obj, "text/html", "utf-8", null);
			}
			// Runs for success and failure alike, so the spinner never stays after a reply.
			loadingView.clearAnimation();
			loadingView.setVisibility(View.GONE);
		};
	};

	/**
	 * Code 0 posts result_object.content (HTML); any failure posts an empty message.
	 */
	private void loadReport(final int projectId) {
		// The network call blocks, so it runs on its own thread and reports back only through
		// handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(ProjectApi.getFinancedReport(projectId));
					if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
						Message message = new Message();
						// getJSONObject throws when result_object is missing, which is caught
						// below and also ends in an empty message.
						message.obj = jsonObject.getJSONObject("result_object").getString("content");
						handler.sendMessage(message);
					} else {
						handler.sendEmptyMessage(0);
					}
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
}
