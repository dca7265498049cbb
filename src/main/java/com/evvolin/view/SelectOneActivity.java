/*
 * Shows a bottom-aligned picker with a wheel of strings, and returns the chosen string to the
 * caller. The intent extras must hold "selectlist", "requestCode" and "title". The result Bundle
 * carries the choice under "content", and requestCode is sent back as the result code. An empty
 * string is returned on cancel, and also as the default when the screen is closed without a
 * choice.
 */
package com.evvolin.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evvolin.R;

import java.util.List;

public class SelectOneActivity extends Activity implements View.OnClickListener {
    private WheelView wheelView;
    private TextView titleView;
    private Button cancelButton;
    private Button confirmButton;
    private int requestCode;
    private List<String> items;

    /**
     * Each call stores an empty result. The call in onCreate therefore sets a default that stays
     * unless confirm overwrites it.
     */
    @Override
    public void setFinishOnTouchOutside(boolean finish) {
        super.setFinishOnTouchOutside(finish);
        returnResult("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bank_layout);
        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        setFinishOnTouchOutside(true);
        // getExtras must be non-null; a caller that starts this without extras causes a
        // NullPointerException here.
        items = getIntent().getExtras().getStringArrayList("selectlist");
        requestCode = getIntent().getExtras().getInt("requestCode");
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getIntent().getExtras().getString("title"));
        wheelView = (WheelView) findViewById(R.id.select);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        // Stretches the wheel to the display width, so it fills the bottom-anchored window.
        wheelView.getLayoutParams().width = this.getWindowManager()
                .getDefaultDisplay().getWidth();
        wheelView.setItems(items);
        wheelView
                .setOnWheelViewListener(new WheelView.OnWheelViewListener() {

                    @Override
                    public void onSelected(int position, String value) {
                        super.onSelected(position, value);
                    }
                });
        // The wheel starts on the first item, so pressing confirm at once returns items.get(0).
        wheelView.setSeletion(0);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    private void returnResult(String result) {
        Intent intent = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putString("content", result);
        intent.putExtras(mBundle);
        // The request code is used as the result code, so the caller sees its own request code in
        // onActivityResult's resultCode.
        setResult(requestCode, intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                returnResult("");
                finish();
                break;

            case R.id.btn_confirm:
                returnResult(wheelView.getSeletedItem());
                finish();
                break;
        }
    }
}
