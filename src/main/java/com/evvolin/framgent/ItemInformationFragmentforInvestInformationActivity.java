/*
 * Shows the detail page of the project open in the host InvestInformationActivity, using its
 * projectId and fromDebt. onCreateView starts a spinner and calls loadInfo, which fetches the
 * detail on a new thread and posts an ApiResponse to a main-thread handler. showProjectInfo then
 * stops the spinner and, on success, renders the project_info HTML in the WebView with JavaScript
 * on. LinkClickClient handles the links the page navigates to: it routes app links to screens
 * inside the app and asks before sending other links to the browser.
 */
package com.evvolin.framgent;

import android.app.Fragment;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.evvolin.R;
import com.evvolin.activity.InvestInformationActivity;
import com.evvolin.activity.NewsOrMediaDetailsActivity;
import com.evvolin.activity.OtherProjectsActivity;
import com.evvolin.api.ProjectApi;
import com.evvolin.model.ApiResponse;
import com.evvolin.view.TwoButtonDialog;
import com.evvolin.util.AppUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 详细资料界面.
 */
public class ItemInformationFragmentforInvestInformationActivity extends
		Fragment {

	private WebView webView;

	private ImageView loadingView;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fra_item_information_for_act_invest_information_layout,
				container, false);
		loadingView = (ImageView) view
				.findViewById(R.id.fra_item_information_for_act_invest_information_loading);
		webView = (WebView) view
				.findViewById(R.id.fra_item_information_for_act_invest_information_webview);
		// The linear interpolator makes the spinner turn at an even speed until showProjectInfo
		// clears the animation.
		Animation rotate = AnimationUtils.loadAnimation(getActivity(),
				R.anim.animation_rotate_center);
		rotate.setInterpolator(new LinearInterpolator());
		if (rotate != null) {
			loadingView.startAnimation(rotate);
		}
		// The host must be an InvestInformationActivity; both values are read once here and reach
		// the worker thread as final parameters.
		loadInfo(((InvestInformationActivity) getActivity()).projectId,
				((InvestInformationActivity) getActivity()).fromDebt);
		// Setting the client after loadInfo starts still comes before any HTML is loaded, because
		// the reply is handled on the main thread only after onCreateView returns.
		webView.setWebViewClient(new LinkClickClient());
		return view;
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Every posted message carries an ApiResponse, including the code -1 sent on failure.
			showProjectInfo((ApiResponse) msg.obj);
		};
	};

	/**
	 * project_info is loaded as HTML with no base URL. The spinner stops on any reply, and on a
	 * failed load.
	 */
	private void showProjectInfo(ApiResponse apiResponse) {
		loadingView.clearAnimation();
		// other codes carry only a message, which the host activity shows
		if (apiResponse.getCode() != AppUtils.STATUS_OK) {
			return;
		}
		StringBuilder webData = new StringBuilder();
		try {
			Log.e("", apiResponse.getData().getString("project_info"));
			webData.append(apiResponse.getData().getString("project_info"));
			// JavaScript is turned on just before the HTML is loaded, so scripts inside
			// project_info run.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadDataWithBaseURL(null, webData.toString(), "text/html",
					"utf-8", null);
		} catch (JSONException e) {
			// A reply without project_info leaves the WebView empty; the spinner has already been
			// stopped.
			e.printStackTrace();
		}
	}

	/**
	 * For code 0 the message wraps result_object; for any other code it wraps result_message. An
	 * IO or JSON error posts code -1, which only stops the spinner.
	 */
	private void loadInfo(final int projectId, final int fromDebt) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(
							ProjectApi.getProjectDetail(projectId, fromDebt));
					Message message = new Message();
					if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
						message.obj = new ApiResponse(jsonObject
								.getInt("result_code"), jsonObject
								.getJSONObject("result_object"));
					} else {
						message.obj = new ApiResponse(jsonObject
								.getInt("result_code"), jsonObject
								.getString("result_message"));
					}
					handler.sendMessage(message);
				} catch (IOException e) {
					e.printStackTrace();
					// The what value 0 is never read; showProjectInfo goes only by the response
					// code.
					handler.sendMessage(handler.obtainMessage(0, new ApiResponse(-1)));
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(0, new ApiResponse(-1)));
				}
			}
		});
		thread.start();
	}

	/**
	 * Opens app links inside the app and asks before opening any other link
	 * in the browser.
	 */
	private class LinkClickClient extends WebViewClient {

		/**
		 * evvolin links to borrower_record, news and media open screens inside the app, and any
		 * other link asks before opening it outside the app. This always returns true, so the
		 * WebView never follows a link itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			String scheme = Uri.parse(url).getScheme();
			String host = Uri.parse(url).getHost();
			// Links are matched on the scheme evvolin plus the host. For borrower_record, the id
			// and project_type query parameters are both parsed as ints into the bundle, and a
			// missing or non-numeric value makes parseInt throw NumberFormatException.
			if (scheme.equals("evvolin") && host.equals("borrower_record")) {
				Intent intent1 = new Intent(getActivity(),
						OtherProjectsActivity.class);
				Bundle mBundle1 = new Bundle();
				mBundle1.putInt("id",
						Integer.parseInt(Uri.parse(url).getQueryParameter("id")));
				mBundle1.putInt("project_type", Integer.parseInt(Uri.parse(url)
						.getQueryParameter("project_type")));
				intent1.putExtras(mBundle1);

				startActivity(intent1);
			} else if (scheme.equals("evvolin") && host.equals("news")) {
				Intent intent = new Intent(getActivity(),
						NewsOrMediaDetailsActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putInt("_id",
						Integer.parseInt(Uri.parse(url).getQueryParameter("id")));
				mBundle.putBoolean("NewsOrMedias", true);
				intent.putExtras(mBundle);
				startActivity(intent);

			} else if (scheme.equals("evvolin") && host.equals("media")) {
				Intent intent = new Intent(getActivity(),
						NewsOrMediaDetailsActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putInt("_id",
						Integer.parseInt(Uri.parse(url).getQueryParameter("id")));
				mBundle.putBoolean("NewsOrMedias", false);
				intent.putExtras(mBundle);

				startActivity(intent);
			}

			else {

				// Any other link, http and https ones included, first goes through a two-button
				// confirmation.
				TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(getActivity());
				builder.setMessage("是否使用浏览器打开此链接?");
				builder.setTitle("温馨提示");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// url is the final parameter captured by this listener, so
								// confirming opens the same link that was tapped, through
								// ACTION_VIEW.
								Intent intent = new Intent(
										Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(intent);
							}
						});

				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
			return true;
		}
	}
}
