/*
 * Shows the details for cancelling one investment exchange and then submits the cancellation,
 * using the "project" or "debt" endpoints according to the source passed in the intent. onCreate
 * reads the extras, binds the views and wires the listeners, which ends by calling loadDetail.
 * loadDetail and submitCancel each call the API on a new thread and post an ApiResponse to a
 * Handler, which fills the views or shows the result on the UI thread. The actionState field, set
 * while the details are shown, decides whether the submit button cancels or opens the recharge
 * page.
 */
package com.evvolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.api.InvestApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelMyDebtActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout titleLayout;
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton homeButton;
    private TextView amountView;
    private TextView exchangeAmountView;
    private TextView balanceView;
    private TextView remainDurationView;
    private TextView remainInterestView;
    private TextView debtCancelFeeView;
    private TextView amountDescView;
    private TextView submitButton;
    /**
     * investId comes from the launching intent; the other strings hold fields from the detail
     * response, kept after it is shown.
     */
    private String investId, amount, exchangeAmount;
    private String balance, remainDuration, remainInterest, pendingNote,debtCancelFee;
    /**
     * Must be "project" or "debt"; both network methods pick their endpoint by comparing against
     * these two values.
     */
    private String source;
    private String logTag = "DebtMyprojectActivity";
    /**
     * 0 means the submit button sends the cancellation, 1 means it opens the capital page;
     * showDetail sets it to 1 when the balance is insufficient.
     */
    private int actionState = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are read without a null check, so the launching intent has to carry a Bundle
        // with these keys; the source key is spelled "sourse" and callers must use that spelling.
        investId = this.getIntent().getExtras().getString("invest_id");
        source= this.getIntent().getExtras().getString("sourse");
        initViews();
        setupListeners();
    }

    private void initViews() {
        setContentView(R.layout.act_cancel_mydebt_layout);
        // Called right after the layout is set and before the views are looked up; its behaviour
        // comes from BaseActivity.
        checkNetwork();
        titleLayout = (RelativeLayout) findViewById(R.id.act_cancel_mydebt_title);
        titleText = (TextView) titleLayout.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
        submitButton = (TextView) findViewById(R.id.act_cancel_mydebt_tvbtn);
        amountView = (TextView) findViewById(R.id.act_cancel_mydebt_amount);
        exchangeAmountView = (TextView) findViewById(R.id.act_cancel_mydebt_exchange_amount);
        remainDurationView = (TextView) findViewById(R.id.act_cancel_mydebt_remain_duration);
        remainInterestView = (TextView) findViewById(R.id.act_cancel_mydebt_remain_interest);
        debtCancelFeeView = (TextView) findViewById(R.id.act_cancel_mydebt_debt_cancel_fee);
        balanceView = (TextView) findViewById(R.id.act_cancel_mydebt_balance);
        amountDescView= (TextView) findViewById(R.id.act_cancel_mydebt_amount_desc);
    }

    private void setupListeners() {
        titleText.setText("撤单");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CancelMyDebtActivity.this.finish();
            }
        });
        homeButton.setBackgroundResource(R.mipmap.login);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to IndexActivity with index 4; CLEAR_TOP removes the activities above an
                // existing IndexActivity instead of stacking a new one.
                Intent intent = new Intent(CancelMyDebtActivity.this, IndexActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("index", 4);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                CancelMyDebtActivity.this.startActivity(intent);
            }
        });

        submitButton.setOnClickListener(this);
        // Loading starts only once the listeners are wired, so the details arrive on a screen
        // whose buttons already respond.
        loadDetail();
    }

    private void loadDetail() {
        showLoading();
        final String id = this.investId;
        // The request runs off the UI thread; any result reaches the views only through
        // detailHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                try {
                    if(source.equals("project")){
                        json = new JSONObject(InvestApi.fetchProjectExchangeCancel(id));
                    }
                    if(source.equals("debt")){
                        json = new JSONObject(InvestApi.fetchDebtExchangeCancel(id));
                    }
                    Log.e(logTag, json.toString());
                    Message msg = new Message();
                    // Both success and insufficient balance carry a result_object with the detail
                    // fields; every other code carries only result_message, so each branch reads a
                    // different key.
                    if (json.getInt("result_code") == AppUtils.STATUS_OK||json.getInt("result_code")== AppUtils.CODE_INSUFFICIENT_BALANCE) {
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getJSONObject("result_object"));
                    } else {
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    }
                    // Only a parsed reply is posted; on an IO or JSON failure the catch blocks
                    // just hide the loading indicator and leave the fields empty.
                    detailHandler.sendMessage(msg);
                } catch (IOException e) {
                    hideLoading();
                    e.printStackTrace();
                } catch (JSONException e) {
                    hideLoading();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Created as a field while the activity is built on the UI thread, so handleMessage runs there
     * and may touch the views.
     */
    private Handler detailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                ApiResponse response = (ApiResponse) msg.obj;
                showDetail(response);
                // Loading is hidden after the views are filled; a missing key in the data throws
                // JSONException, which is caught below and also hides it.
                hideLoading();
            } catch (JSONException e) {
                hideLoading();
                e.printStackTrace();
            }
        }
    };

    /**
     * Codes 0 and insufficient balance fill the same fields from data. The second also switches
     * the button to recharge mode. Every other code goes to handleResponse, since it has no
     * data to read.
     */
    private void showDetail(ApiResponse response) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            amount = response.getData().getString("amount");
            exchangeAmount = response.getData().getString("exchange_amount");
            balance = response.getData().getString("balance");
            remainDuration = response.getData().getString("remain_duration");
            remainInterest = response.getData().getString("remain_interest");
            debtCancelFee = response.getData().getString("debt_cancel_fee");
            // Money fields get the 元 suffix, so an amount of "100.00" shows as "100.00元"; duration
            // and fee are shown as received.
            amountView.setText(amount+"元");
            exchangeAmountView.setText(exchangeAmount+"元");
            balanceView.setText(balance+"元");
            remainDurationView.setText(remainDuration);
            remainInterestView.setText(remainInterest+"元");
            debtCancelFeeView.setText(debtCancelFee);
            amountDescView.setText(response.getData().getString("amount_desc"));
        } else if(response.getCode()==AppUtils.CODE_INSUFFICIENT_BALANCE){
            amount = response.getData().getString("amount");
            exchangeAmount = response.getData().getString("exchange_amount");
            balance = response.getData().getString("balance");
            remainDuration = response.getData().getString("remain_duration");
            remainInterest = response.getData().getString("remain_interest");
            debtCancelFee = response.getData().getString("debt_cancel_fee");
            amountView.setText(amount+"元");
            exchangeAmountView.setText(exchangeAmount+"元");
            balanceView.setText(balance+"元");
            remainDurationView.setText(remainDuration);
            remainInterestView.setText(remainInterest+"元");
            debtCancelFeeView.setText(debtCancelFee);
            amountDescView.setText(response.getData().getString("amount_desc"));
            // the button now leads to the recharge page instead of cancelling
            submitButton.setText("立即充值");
            // From here on onClick takes the recharge branch, and the cancel request can no longer
            // be sent from this screen.
            actionState=1;
        }else {
            handleResponse(response);
        }
    }

    /**
     * Mirrors loadDetail but calls the cancel endpoints; its reply is handled by cancelHandler.
     */
    private void submitCancel() {
        showLoading();
        final String id = this.investId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                try {
                    if(source.equals("project")){
                        json = new JSONObject(InvestApi.cancelProjectExchange(id));
                    }
                    if(source.equals("debt")){
                        json = new JSONObject(InvestApi.cancelDebtExchange(id));
                    }
                    Log.e(logTag, json.toString());
                    Message msg = new Message();
                    // optString yields an empty string instead of throwing when result_message is
                    // absent, so a reply with only a code still reaches the handler.
                    msg.obj = new ApiResponse(json.getInt("result_code"), json.optString("result_message"));
                    cancelHandler.sendMessage(msg);
                } catch (IOException e) {
                    hideLoading();
                    e.printStackTrace();
                } catch (JSONException e) {
                    hideLoading();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * No JSONException handling here because showCancelResult reads only the code and message.
     */
    private Handler cancelHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ApiResponse response = (ApiResponse) msg.obj;
            showCancelResult(response);
            hideLoading();
        }
    };

    /**
     * Code STATUS_OK shows a fixed success toast; code 1 shows the server's message; both close
     * the screen. Any other code is passed to handleResponse and the screen stays open.
     */
    private void showCancelResult(ApiResponse response) {
        if (response.getCode() == AppUtils.STATUS_OK) {
            Toast.makeText(this, "您的撤单已成功", Toast.LENGTH_SHORT).show();
            finish();
        } else if(response.getCode()==1){
            Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }else{
            handleResponse(response);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.act_cancel_mydebt_tvbtn) {
            if(actionState==0){
                // The request is sent only when StringUtils.isFastClick(10) returns false, which
                // keeps quick repeated taps from sending more than one cancellation.
                if (!StringUtils.isFastClick(10)) {
                    submitCancel();
                }
            }else if(actionState==1){
                // Opens MyCapitalActivity with index 1 and closes this screen, so returning from
                // that page skips the cancel view.
                Intent intent= new Intent(CancelMyDebtActivity.this,MyCapitalActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("index", 1);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    }
}
