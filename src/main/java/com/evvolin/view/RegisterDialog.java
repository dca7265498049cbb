/*
 * Shows a dialog with a title and two tappable labels, confirm and cancel, whose texts are fixed
 * when it is constructed. The view is built in onCreate, its width is set to 80% of the screen,
 * and each tap goes to the OnRegisterClickListener given to setCallback.
 */
package com.evvolin.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evvolin.R;

public class RegisterDialog extends Dialog {
    private Context context;
    private String title, confirmText, cancelText;
    private OnRegisterClickListener callback;

    /**
     * Only stores the texts; nothing is inflated until the framework calls onCreate, so the values
     * passed here are the ones shown.
     */
    public RegisterDialog(Context context, String title, String confirmText, String cancelText) {
        super(context, R.style.Dialog);
        this.context = context;
        this.title = title;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initView();
    }

    /**
     * The width is written into the window's current attributes after setContentView. For example,
     * a 1080 px wide display gives 1080 × 0.8 = 864 px, and the int cast drops any fraction.
     */
    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_register_layout, null);
        setContentView(view);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView confirmTextView = (TextView) view.findViewById(R.id.confirm);
        TextView cancelTextView = (TextView) view.findViewById(R.id.cancel);

        titleView.setText(title);
        confirmTextView.setText(confirmText);
        cancelTextView.setText(cancelText);
        // Each label gets its own instance of the same listener class, which tells the two apart
        // by view id.
        confirmTextView.setOnClickListener(new ButtonClickListener());
        cancelTextView.setOnClickListener(new ButtonClickListener());

        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8); // 宽度
        dialogWindow.setAttributes(lp);
    }

    /**
     * onClick calls this listener with no null check, so it has to be set before either label is
     * tapped.
     */
    public void setCallback(OnRegisterClickListener listener) {
        this.callback = listener;
    }

    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.confirm:
                    callback.onConfirm();
                    break;
                case R.id.cancel:
                    callback.onCancel();
                    break;
                default:
                    break;
            }
        }
    }

    public interface OnRegisterClickListener {
        public void onConfirm();

        public void onCancel();
    }
}
