/*
 * A dialog-style chooser with three buttons: view picture, camera and cancel. The first two return
 * result code 100 with a "tag" extra of "showpic" or "camera". Cancel finishes without calling
 * setResult, so the caller receives the default canceled result.
 */
package com.evvolin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.evvolin.R;

public class ShowPicDialogActivity extends Activity implements View.OnClickListener {

	private Button showPicButton, cameraButton, cancelButton;
	private String tag = "ShowPicDialogActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_pic_dialog_layout);
		initViews();
		initListeners();
	}

	private void initViews() {
		showPicButton = (Button) findViewById(R.id.show_btn_showpic);
		cameraButton = (Button) findViewById(R.id.show_btn_camera);
		cancelButton = (Button) findViewById(R.id.show_btn_cancel);
	}

	private void initListeners() {
		showPicButton.setOnClickListener(this);
		cameraButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A new Intent is built for every click, but only the two choice branches attach it to a
		// result.
		Intent i = new Intent();
		switch (v.getId()) {
		case R.id.show_btn_showpic:
			i.putExtra("tag", "showpic");
			setResult(100, i);
			finish();
			break;
		case R.id.show_btn_camera:
			i.putExtra("tag", "camera");
			setResult(100, i);
			finish();
			break;
		case R.id.show_btn_cancel:
			finish();
			break;
		}
	}
}
