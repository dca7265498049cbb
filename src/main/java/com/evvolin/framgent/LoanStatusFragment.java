/*
 * Shows the loan review state held by LoanActivity and, for some states, lets the user send a
 * confirm request for the loan. showStatus picks the image and button state from resultCode when
 * the view is created. A button tap runs requestStatus on a worker thread, and its reply reaches
 * handleStatusResult through resultHandler. A successful reply passes real_name and user_name from
 * its result object to the host activity, which must implement OnUserInfoListener; any other code
 * goes to handleResponse.
 */
package com.evvolin.framgent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.LoanActivity;
import com.evvolin.api.LoanApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoanStatusFragment extends BaseFragment implements View.OnClickListener {

    private String TAG = "LoanStatusFragment";

    private TextView statusText;
    private ImageView statusImage;
    private TextView actionButton;

    /**
     * Implemented by the host activity, which is called with the name and phone from a successful
     * confirm reply.
     */
    public interface OnUserInfoListener {
        void onUserInfoSaved(String name, String phone);
    }

    /**
     * A JSONException from reading real_name or user_name is caught here, so a success reply
     * missing either key only prints a stack trace.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                handleStatusResult((ApiResponse) msg.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_loan_status_layout, container, false);
        bindViews(view);
        showStatus();
        //返回view
        return view;
    }

    private void bindViews(View view) {
        statusImage = (ImageView) view.findViewById(R.id.fra_loan_status_iv);
        statusText = (TextView) view.findViewById(R.id.fra_loan_status_tv);
        actionButton = (TextView) view.findViewById(R.id.fra_loan_status_tvbtn);
        actionButton.setOnClickListener(this);
    }


    /**
     * Code 2 disables the button and shows the auditing image. Code 3 shows and enables the button
     * and keeps the layout's image. Code 4 shows the failure image and enables the button. Other
     * codes leave the layout as inflated.
     */
    private void showStatus() {
        statusText.setText(((LoanActivity) getActivity()).resultMessage);
        if (((LoanActivity) getActivity()).resultCode == 2) {
            actionButton.setClickable(false);
            statusImage.setImageResource(R.mipmap.auditing);
        } else if (((LoanActivity) getActivity()).resultCode == 3) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setClickable(true);
        } else if (((LoanActivity) getActivity()).resultCode == 4) {
            statusImage.setImageResource(R.mipmap.failure);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setClickable(true);
        }
    }

    /**
     * result_object is read only for a success reply, since other replies are built from code and
     * message alone. Any missing key throws, and an IO or parse error posts no message, so the
     * screen stays as it was.
     */
    private void requestStatus(final int loanId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(LoanApi.confirmLoan(loanId));
                    Log.e(TAG, jsonObject.toString());
                    Message msg = new Message();
                    if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"), jsonObject.getJSONObject("result_object"));
                    } else {
                        msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                    }
                    resultHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns early if the fragment is detached, because the listener is the activity itself.
     */
    private void handleStatusResult(ApiResponse response) throws JSONException {
        if (getActivity() == null) {
            return;
        }
        if (response.getCode() == AppUtils.STATUS_OK) {
            ((OnUserInfoListener) getActivity()).onUserInfoSaved(response.getData().getString("real_name"), response.getData().getString("user_name"));
        } else {
            handleResponse(response);
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fra_loan_status_tvbtn) {
            requestStatus(((LoanActivity) getActivity()).loanId);
        }
    }

}
