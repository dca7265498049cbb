/*
 * Shows a non-cancelable, centered loading dialog built from dialogcustomprogress with the
 * CustomProgressDialog style, and tracks it in the static instance field. show() creates and
 * configures a new dialog, stores it in instance and returns it. setMessage() writes to the
 * loading_tv text of whichever dialog instance currently holds, which need not be the receiver.
 */
package com.evvolin.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.evvolin.R;

public class LoadingDialog extends Dialog {
	/**
	 * Shared by all callers; each call to show() replaces it.
	 */
	private static LoadingDialog instance = null;
	private Context context = null;

	public LoadingDialog(Context context) {
		super(context);
		this.context = context;
		instance = LoadingDialog.show(context);
	}

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	public static LoadingDialog show(Context context) {
		instance = new LoadingDialog(context, R.style.CustomProgressDialog);
		instance.setContentView(R.layout.dialogcustomprogress);
		instance.setCancelable(false);
		instance.getWindow().getAttributes().gravity = Gravity.CENTER;
		return instance;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (null == instance) {
			return;
		}
	}

	public LoadingDialog setTitle(String title) {
		return instance;
	}

	public LoadingDialog setMessage(String strMessage) {
		TextView tvMsg = (TextView) instance.findViewById(R.id.loading_tv);

		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}

		return instance;
	}
}
