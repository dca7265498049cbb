/*
 * Shows and edits an account authorization made of an amount and a term. onCreate starts a
 * background request whose parsed result is posted to a main-thread handler. That handler fills
 * the amount and time text, rebuilds both option lists, and locks or unlocks editing from the
 * returned flag. The two rows open selection dialogs that write authAmount and authTime. The
 * submit button turns those choices into 1-based positions in the option lists and opens
 * XwWebActivity with them. The cancel text sends a cancel request; on success it unlocks editing
 * and reloads, so the server's flag decides the final state.
 */
package com.evvolin.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evvolin.R;
import com.evvolin.api.AccountApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.view.BankSelectDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class XwAuthorizationActivity extends BaseActivity {
    /**
     * View fields are package-private rather than private because the binding class in the same
     * package assigns them directly.
     */
    @BindView(R.id.title_back_iB)
    ImageButton titleBackIB;
    @BindView(R.id.title_tv)
    TextView titleTv;
    @BindView(R.id.title_home_iB)
    ImageButton titleHomeIB;
    /**
     * Each instance creates its own in onCreate. Background threads post to the handlers of the
     * instance that started them.
     */
    private LoadHandler loadHandler;
    /**
     * Its messages are handled by handleCancelResult, the counterpart of loadHandler for the
     * cancel request.
     */
    private CancelHandler cancelHandler;
    @BindView(R.id.act_xw_authorization_amount_rl)
    RelativeLayout actXwAuthorizationAmountRl;
    @BindView(R.id.act_xw_authorization_time_rl)
    RelativeLayout actXwAuthorizationTimeRl;
    @BindView(R.id.act_authorization_amount)
    TextView actAuthorizationAmount;
    @BindView(R.id.act_authorization_amount_next)
    ImageView actAuthorizationAmountNext;
    @BindView(R.id.act_authorization_time)
    TextView actAuthorizationTime;
    @BindView(R.id.act_authorization_time_next)
    ImageView actAuthorizationTimeNext;
    @BindView(R.id.act_authorization_tvbtn)
    TextView actAuthorizationTvbtn;
    @BindView(R.id.act_authorization_cancel)
    TextView actAuthorizationCancel;
    private String TAG = "XwAuthorizationActivity";

    /**
     * Both lists hold the server's option strings as received, spaces included. They are empty
     * until the first successful load, so the dialogs and the submit lookup see nothing before
     * then.
     */
    private ArrayList<String> timeOptions = new ArrayList<String>();
    private ArrayList<String> amountOptions = new ArrayList<String>();
    /**
     * Set from authorization_flag on each load. A value of 1 makes the screen read-only; any other
     * value leaves it editable.
     */
    private int authFlag;
    /**
     * Start with the server's current values. A dialog confirmation replaces each one with the
     * chosen option text with spaces removed, which is the form the submit lookup compares
     * against.
     */
    private String authTime, authAmount;

    /**
     * Static with a weak reference, so a queued result does not keep a finished activity alive. If
     * the activity has been collected, the message is dropped.
     */
    static class LoadHandler extends Handler {
        WeakReference<XwAuthorizationActivity> activityRef;

        LoadHandler(XwAuthorizationActivity aty) {
            activityRef = new WeakReference<>(aty);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            XwAuthorizationActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // A JSONException from a missing key is only printed, so fields assigned before the
            // failing key keep their new values while the views stay as they were.
            try {
                activity.handleAuthorizationResult((ApiResponse) msg.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    static class CancelHandler extends Handler {
        WeakReference<XwAuthorizationActivity> activityRef;

        CancelHandler(XwAuthorizationActivity aty) {
            activityRef = new WeakReference<>(aty);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            XwAuthorizationActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            try {
                activity.handleCancelResult((ApiResponse) msg.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both handlers are built in onCreate on the main thread, so they use the main looper and
        // their callbacks may touch views. They must exist before loadAuthorization, whose thread
        // reads loadHandler.
        loadHandler = new LoadHandler(this);
        cancelHandler = new CancelHandler(this);
        setContentView(R.layout.act_xwauthorization_layout);
        ButterKnife.bind(this);

        titleTv.setText("授权管理");
        titleHomeIB.setBackgroundResource(R.mipmap.login);
        SpannableStringBuilder builder = new SpannableStringBuilder(actAuthorizationCancel.getText().toString());
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(AppUtils.COLOR_DARK_GREEN);
        // Colors the characters at indices 5 through 8 (end index 9 is exclusive), four characters
        // of the layout's text. setSpan throws if that text is shorter than 9 characters.
        builder.setSpan(foregroundColorSpan, 5, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actAuthorizationCancel.setText(builder);

        //请求数据
        loadAuthorization();
    }

    /**
     * Runs the network call off the main thread. A success code wraps result_object and any other
     * code wraps result_message. If an IOException or JSONException occurs, no message is sent and
     * the screen keeps its layout defaults.
     */
    private void loadAuthorization(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject outObj = new JSONObject(AccountApi.getXwAuthorization());
                    Log.e(TAG, outObj.toString());
                    Message msg = new Message();
                    if (outObj.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(outObj.getInt("result_code"), outObj.getJSONObject("result_object"));
                    } else {
                        msg.obj = new ApiResponse(outObj.getInt("result_code"), outObj.getString("result_message"));
                    }
                    // Delivers the ApiResponse to the main thread; LoadHandler casts msg.obj back
                    // to ApiResponse.
                    loadHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread. Code 0 fills the fields and option lists; anything else goes to
     * handleResponse.
     */
    private void handleAuthorizationResult(ApiResponse result) throws JSONException {
        if (result.getCode() == AppUtils.STATUS_OK) {
            //获取列表数据
            authFlag = result.getData().getInt("authorization_flag");
            authTime = result.getData().getString("authorization_time");
            authAmount = result.getData().getString("authorization_amount");
            // Cleared before refilling so a reload, such as the one after a successful cancel,
            // does not append duplicate options.
            timeOptions.clear();
            amountOptions.clear();
            for (int i = 0; i < result.getData().getJSONArray("authorization_time_list").length(); i++) {
                // JSONArray.get returns Object, so a non-string element throws ClassCastException.
                // The handler's JSONException catch does not cover that exception.
                timeOptions.add((String) result.getData().getJSONArray("authorization_time_list").get(i));
            }
            for (int i = 0; i < result.getData().getJSONArray("authorization_amount_list").length(); i++) {
                amountOptions.add((String) result.getData().getJSONArray("authorization_amount_list").get(i));
            }
            actAuthorizationTime.setText(authTime);
            actAuthorizationAmount.setText(authAmount);

            // Must run after ButterKnife binding, because setting an OnClickListener makes a view
            // clickable. Only this later setClickable(false) actually blocks the rows.
            if (authFlag == 1) {
                //不可编辑
                updateEditState(false);
            } else {
                //可编辑
                updateEditState(true);
            }
        } else {
            handleResponse(result);
        }
    }

    //取消授权
    private void cancelAuthorization(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject outObj = new JSONObject(AccountApi.cancelXwAuthorization());
                    Log.e(TAG, outObj.toString());
                    Message msg = new Message();
                    if (outObj.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(outObj.getInt("result_code"), outObj.getJSONObject("result_object"));
                    } else {
                        msg.obj = new ApiResponse(outObj.getInt("result_code"), outObj.getString("result_message"));
                    }
                    cancelHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * On success the screen is unlocked at once. The reload that follows reapplies whatever flag
     * the server now reports.
     */
    private void handleCancelResult(ApiResponse result) throws JSONException {
        if (result.getCode() == AppUtils.STATUS_OK) {
            updateEditState(true);
            loadAuthorization();
        } else {
            handleResponse(result);
        }
    }

    /**
     * Editable shows the submit button and row arrows, hides the cancel text and lets the rows
     * open their dialogs; read-only does the reverse. Passing null would throw when the Boolean is
     * unboxed.
     */
    private void updateEditState(Boolean edit) {
        if (edit) {
            actAuthorizationTvbtn.setVisibility(View.VISIBLE);
            actAuthorizationCancel.setVisibility(View.GONE);
            actAuthorizationAmountNext.setVisibility(View.VISIBLE);
            actAuthorizationTimeNext.setVisibility(View.VISIBLE);
            actXwAuthorizationAmountRl.setClickable(true);
            actXwAuthorizationTimeRl.setClickable(true);
        } else {
            actAuthorizationTvbtn.setVisibility(View.GONE);
            actAuthorizationCancel.setVisibility(View.VISIBLE);
            actAuthorizationAmountNext.setVisibility(View.GONE);
            actAuthorizationTimeNext.setVisibility(View.GONE);
            actXwAuthorizationAmountRl.setClickable(false);
            actXwAuthorizationTimeRl.setClickable(false);
        }
    }

    //date format - 授权期限
    public String formatDate(int y) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String year = String.valueOf(c.get(Calendar.YEAR) + y) + "年";
        String month = String.valueOf(c.get(Calendar.MONTH) + 1) + "月";
        String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + "日";
        String time = year + month + day;
        return time;
    }

    @OnClick(R.id.title_back_iB)
    public void onTitleBackIBClicked() {
        finish();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing IndexActivity in the task
     * instead of stacking a new copy over them.
     */
    @OnClick(R.id.title_home_iB)
    public void onTitleHomeIBClicked() {
        Intent i = new Intent(this, IndexActivity.class);
        Bundle b = new Bundle();
        b.putInt("index", 4);
        i.putExtras(b);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @OnClick(R.id.act_xw_authorization_amount_rl)
    public void onActXwAuthorizationAmountRlClicked() {
        final BankSelectDialog.Builder builder = new BankSelectDialog.Builder(this);
        builder.setTitle("请选择授权金额");
        builder.setItems(amountOptions);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Spaces are stripped so the stored value matches the stripped option text
                // compared in onActAuthorizationTvbtnClicked.
                authAmount = builder.selectedItem.replace(" ", "");
                actAuthorizationAmount.setText(authAmount);
            }
        });
        BankSelectDialog dialog = builder.create();
        dialog.show();
    }

    @OnClick(R.id.act_xw_authorization_time_rl)
    public void onActXwAuthorizationTimeRlClicked() {
        final BankSelectDialog.Builder builder = new BankSelectDialog.Builder(this);
        builder.setTitle("请选择授权期限");
        builder.setItems(timeOptions);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // authTime keeps the stripped option text, while the TextView shows the computed
                // end date. For an option of "3 年", authTime becomes "3年", parseInt gets "3", and
                // the view shows today's date three years on. Any other leftover character makes
                // parseInt throw NumberFormatException.
                authTime = builder.selectedItem.replace(" ", "");
                int time = Integer.parseInt(authTime.replace("年", ""));
                actAuthorizationTime.setText(formatDate(time));
            }
        });
        BankSelectDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Each index is the 1-based position of the matching option, and 0 means no match. For options
     * [a, b, c] with authAmount b, authAmountIndex is 2. If options repeat, the last match wins. A
     * value still holding the server text can stay 0 if that text differs from every option.
     */
    @OnClick(R.id.act_authorization_tvbtn)
    public void onActAuthorizationTvbtnClicked() {
        //启动h5 加载页进行授权
        int authAmountIndex = 0;
        int authTimeIndex = 0;
        for (int i = 0; i < amountOptions.size(); i++) {
            if (authAmount.equals(amountOptions.get(i).replace(" ", ""))) {
                authAmountIndex = i + 1;
            }
        }
        for (int i = 0; i < timeOptions.size(); i++) {
            if (authTime.equals(timeOptions.get(i).replace(" ", ""))) {
                authTimeIndex = i + 1;
            }
        }
        Intent intent = new Intent(this, XwWebActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("input", 10);
        bundle.putInt("auth_amount", authAmountIndex);
        bundle.putInt("auth_time", authTimeIndex);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Sends the cancel request immediately, without a confirmation step; handleCancelResult
     * processes the reply.
     */
    @OnClick(R.id.act_authorization_cancel)
    public void onactAuthorizationCancelClicked() {
        cancelAuthorization();
    }
}
