/*
 * Loads a disclosure page, built from AppUtils.BASE_URL with the query flag=app, into the WebView
 * of fra_leader_layout each time the view is created, with JavaScript on.
 */
package com.evvolin.framgent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evvolin.R;
import com.evvolin.base.BaseFragment;
import com.evvolin.util.AppUtils;

/**
 * Shows the disclosure page in a WebView.
 */
public class InformationDisclosureFragment5 extends BaseFragment {

	private WebView webView;
	/**
	 * Public and read only in onCreateView, so a new value has to be set before the view is
	 * created.
	 */
	public String url = AppUtils.BASE_URL + "h5/disclosure?flag=app";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fra_leader_layout, container,
				false);
		webView = (WebView) root.findViewById(R.id.fra_leader_webview);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);

		return root;
	}
}
