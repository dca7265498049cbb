/*
 * Runs the withdrawal screen. When the view is built, and again on every resume, it fetches
 * withdrawal info on a background thread and posts the reply to infoHandler, which fills the
 * balances, the default bank card, the warning link and the minimum and maximum limits. A
 * TextWatcher reformats the amount as it is typed, caps it at the maximum, and asks for a
 * commission preview when the amount lies within the limits; commissionHandler shows that preview.
 * The submit button checks the amount against the minimum and opens XwWebActivity with it. The
 * limits and lastValidAmount are shared by the reply handling, the watcher and the click handler,
 * and the host activity must be a MyCapitalActivity.
 */
package com.evvolin.framgent;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.MyCapitalActivity;
import com.evvolin.activity.NewsOrMediaDetailsActivity;
import com.evvolin.activity.XwWebActivity;
import com.evvolin.api.CapitalApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.OneButtonDialog;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MycapitalWithdrawFragment extends BaseFragment implements View.OnClickListener{

    private TextView fra_mycapital_withdrawtvbtn;
    private TextView fra_mycapital_withdraw_amount;
    private TextView fra_mycapital_withdraw_withdraw_amount;
    private TextView fra_mycapital_withdraw_card_amount;
    private TextView fra_mycapital_withdraw_bonus_amount2;
    private TextView fra_mycapital_withdraw_withdraw_amount2;
    private TextView fra_mycapital_withdraw_commission;
    private TextView fra_mycapital_withdraw_commission_desc;
    private TextView fra_mycapital_withdraw_arrivalAmt;
    private EditText fra_mycapital_withdraw_amount_et;
    private ImageView fra_mycapital_withdraw_moren_bankcard_iv;
    private TextView fra_mycapital_withdraw_moren_bankcard_bank;
    private TextView fra_mycapital_withdraw_bankcardcode;
    private TextView fra_mycapital_withdraw_banknews;


    /**
     * Tag used when logging the raw commission preview reply in fetchCommissionPreview.
     */
    private String logTag = "WithdrawFra";
    /**
     * Both limits stay empty strings until handleWithdrawInfo copies them from the reply; they
     * stay as text and are only turned into numbers through AppUtils.parseDecimal at each
     * comparison.
     */
    private String maxWithdrawAmount = "";
    private String minWithdrawAmount = "";


    /**
     * Created without a Looper argument, so it handles messages on the Looper of the thread that
     * built the fragment; loadWithdrawInfo posts its parsed ApiResponse here from the worker
     * thread.
     */
    private Handler infoHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Hides the loading indicator before parsing, so it is dismissed even when a missing
            // JSON key throws partway through. A reply that comes after the fragment was detached
            // is dropped.
            if (getActivity() == null) {
                return;
            }
            try {
                ((MyCapitalActivity) getActivity()).hideLoading();
                handleWithdrawInfo((ApiResponse) msg.obj);
            } catch (JSONException e) {
                ((MyCapitalActivity) getActivity()).hideLoading();
                e.printStackTrace();
            }
        }
    };
    /**
     * Receives the ApiResponse posted by fetchCommissionPreview. If a key is missing, the
     * exception is printed and any fields set before the failing key keep their new values.
     */
    private Handler commissionHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                showCommissionInfo((ApiResponse) msg.obj);
            } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This call and the one in setListenersAndLoad both run when the screen first appears, so
        // the first display issues two requests.
        loadWithdrawInfo();
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_mycapital_withdraw_layout,container, false);
        bindViews(view);
        setListenersAndLoad();
        return view;
    }

    private void bindViews(View view) {
        fra_mycapital_withdrawtvbtn= (TextView) view.findViewById(R.id.fra_mycapital_withdraw_tvbtn);
        fra_mycapital_withdraw_moren_bankcard_iv=(ImageView)view.findViewById(R.id.fra_mycapital_withdraw_moren_bankcard_iv);
        fra_mycapital_withdraw_moren_bankcard_bank=(TextView)view.findViewById(R.id.fra_mycapital_withdraw_moren_bankcard_bank);
        fra_mycapital_withdraw_bankcardcode= (TextView) view.findViewById(R.id.fra_mycapital_withdraw_bankcardcode);
        fra_mycapital_withdraw_banknews= (TextView) view.findViewById(R.id.fra_mycapital_withdraw_banknews);
        fra_mycapital_withdraw_amount= (TextView) view.findViewById(R.id.fra_mycapital_withdraw_amount);
        fra_mycapital_withdraw_withdraw_amount= (TextView) view.findViewById(R.id.fra_mycapital_withdraw_withdraw_amount);
        fra_mycapital_withdraw_card_amount= (TextView) view.findViewById(R.id.fra_mycapital_withdraw_card_amount);
        fra_mycapital_withdraw_bonus_amount2= (TextView) view.findViewById(R.id.fra_mycapital_withdraw_bonus_amount);
        fra_mycapital_withdraw_withdraw_amount2= (TextView) view.findViewById(R.id.fra_mycapital_withdraw_withdraw_amount2);
        fra_mycapital_withdraw_amount_et= (EditText) view.findViewById(R.id.fra_mycapital_withdraw_amount_et);
        fra_mycapital_withdraw_commission= (TextView) view.findViewById(R.id.fra_mycapital_withdraw_commission);
        fra_mycapital_withdraw_commission_desc= (TextView) view.findViewById(R.id.fra_mycapital_withdraw_commission_desc);
        fra_mycapital_withdraw_arrivalAmt= (TextView) view.findViewById(R.id.fra_mycapital_withdraw_arrivalAmt);
    }

    private void setListenersAndLoad() {
        fra_mycapital_withdrawtvbtn.setOnClickListener(this);
        // Puts the cursor after any text already in the field before the watcher is attached, so
        // this call does not pass through amountWatcher.
        fra_mycapital_withdraw_amount_et.setSelection(fra_mycapital_withdraw_amount_et.getText().length());
        fra_mycapital_withdraw_amount_et.addTextChangedListener(amountWatcher);
        loadWithdrawInfo();

    }

    /**
     * Shows the host's loading indicator first, then calls CapitalApi.fetchWithdraw on a new
     * thread. On an IOException or JSONException the indicator is hidden and no message is posted,
     * so every field keeps its previous content.
     */
    private void loadWithdrawInfo() {
        ((MyCapitalActivity)getActivity()).showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject _result = new JSONObject(CapitalApi.fetchWithdraw());
                    Message msg = new Message();
                    Log.e("withdraw",_result.toString());
                    // result_object is parsed only for the two codes whose branches in
                    // handleWithdrawInfo read data. Any other code carries only the code and the
                    // message. A missing result_object under those two codes throws and lands in
                    // the JSONException catch.
                    if(_result.getInt("result_code") == AppUtils.STATUS_OK||_result.getInt("result_code") == AppUtils.CODE_WITHDRAW_DISABLED){
                        msg.obj = new ApiResponse(_result.getInt("result_code"), _result.getString("result_message"),_result.getJSONObject("result_object"));
                    }else{
                        msg.obj = new ApiResponse(_result.getInt("result_code"), _result.getString("result_message"));
                    }
                    infoHandler.sendMessage(msg);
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
     * Both data branches fill the same fields and differ only in the button. The STATUS_OK branch
     * enables it. CODE_WITHDRAW_DISABLED greys it out and shows the server message on it. Any
     * other code goes to handleResponse.
     */
    private void handleWithdrawInfo(ApiResponse apiResponse) throws JSONException{
        if(apiResponse.getCode() == AppUtils.STATUS_OK){
            fra_mycapital_withdraw_amount_et.setEnabled(true);
            // The maximum that the watcher clamps to is the same withdraw_amount value that is
            // shown in both withdraw amount text views.
            maxWithdrawAmount = apiResponse.getData().getString("withdraw_amount");
            minWithdrawAmount = apiResponse.getData().getString("withdraw_min_amount");
            // The hint embeds the minimum, so the user sees the lower limit before typing.
            fra_mycapital_withdraw_amount_et.setHint("请输入提现金额（最小" + minWithdrawAmount + "元）");
            fra_mycapital_withdraw_moren_bankcard_bank.setText(apiResponse.getData().getString("bank_name"));
            fra_mycapital_withdraw_bankcardcode.setText("（"+apiResponse.getData().getString("card_code")+"）");
            String picUrl = apiResponse.getData().getString("bank_pic_url");
            // The bank logo is loaded through Picasso only when a URL is present; with an empty
            // URL the image view is left as it is.
            if(!StringUtils.isEmpty(picUrl)){
                Picasso.with(getActivity()).load(picUrl).into(fra_mycapital_withdraw_moren_bankcard_iv);
            }
            // getInt("news_id") is read even when warn_content is empty, so a reply without
            // news_id throws here and stops the rest of this branch.
            showWarningLink(apiResponse.getData().getString("warn_content"),apiResponse.getData().getInt("news_id"));
            fra_mycapital_withdraw_amount.setText(apiResponse.getData().getString("amount"));
            fra_mycapital_withdraw_withdraw_amount.setText(apiResponse.getData().getString("withdraw_amount"));
            fra_mycapital_withdraw_card_amount.setText(apiResponse.getData().getString("card_amount"));
            fra_mycapital_withdraw_bonus_amount2.setText(apiResponse.getData().getString("bonus_amount"));
            fra_mycapital_withdraw_withdraw_amount2.setText(apiResponse.getData().getString("withdraw_amount"));
            fra_mycapital_withdrawtvbtn.setEnabled(true);
            fra_mycapital_withdrawtvbtn.setBackgroundResource(R.drawable.button_bolder_blue);
            fra_mycapital_withdrawtvbtn.setText("申请提现");
        }else if(apiResponse.getCode() == AppUtils.CODE_WITHDRAW_DISABLED){
            fra_mycapital_withdraw_amount_et.setEnabled(true);
            maxWithdrawAmount = apiResponse.getData().getString("withdraw_amount");
            minWithdrawAmount = apiResponse.getData().getString("withdraw_min_amount");
            fra_mycapital_withdraw_amount_et.setHint("请输入提现金额（最小"+minWithdrawAmount+"元）");
            fra_mycapital_withdraw_moren_bankcard_bank.setText(apiResponse.getData().getString("bank_name"));
            fra_mycapital_withdraw_bankcardcode.setText("（"+apiResponse.getData().getString("card_code")+"）");
            String picUrl = apiResponse.getData().getString("bank_pic_url");
            if(!StringUtils.isEmpty(picUrl)){
                Picasso.with(getActivity()).load(picUrl).into(fra_mycapital_withdraw_moren_bankcard_iv);
            }
            showWarningLink(apiResponse.getData().getString("warn_content"),apiResponse.getData().getInt("news_id"));
            fra_mycapital_withdraw_amount.setText(apiResponse.getData().getString("amount"));
            fra_mycapital_withdraw_withdraw_amount.setText(apiResponse.getData().getString("withdraw_amount"));
            fra_mycapital_withdraw_card_amount.setText(apiResponse.getData().getString("card_amount"));
            fra_mycapital_withdraw_bonus_amount2.setText(apiResponse.getData().getString("bonus_amount"));
            fra_mycapital_withdraw_withdraw_amount2.setText(apiResponse.getData().getString("withdraw_amount"));
            // In the disabled state the button's label is the server's result message rather than
            // a fixed text.
            fra_mycapital_withdrawtvbtn.setText(apiResponse.getMessage());
            fra_mycapital_withdrawtvbtn.setBackgroundResource(R.drawable.button_bolder_grey);
            fra_mycapital_withdrawtvbtn.setEnabled(false);

        }else{
            handleResponse(apiResponse);
        }
    }

    /**
     * 功    能：显示警告连接
     */
    private void showWarningLink(String warnContent,final int newsId){

        if(StringUtils.isEmpty(warnContent)){
            fra_mycapital_withdraw_banknews.setVisibility(View.GONE);
        }else{
            fra_mycapital_withdraw_banknews.setVisibility(View.VISIBLE);
            fra_mycapital_withdraw_banknews.setText(warnContent + "查看详情>>");
            SpannableStringBuilder style=new SpannableStringBuilder(fra_mycapital_withdraw_banknews.getText().toString());
            // The span runs from length minus 6 to length, which is exactly the appended suffix.
            // For example, a 10-character warning gives a 16-character text and a span of 10 to
            // 16. Changing the suffix text means changing this 6.
            style.setSpan(new ForegroundColorSpan(AppUtils.COLOR_DARK_GREEN),fra_mycapital_withdraw_banknews.getText().
                    length()-6,fra_mycapital_withdraw_banknews.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            fra_mycapital_withdraw_banknews.setText(style);
            // Each reply sets a new listener, replacing the previous one, so the latest newsId is
            // the one that gets opened.
            fra_mycapital_withdraw_banknews.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(getActivity(),NewsOrMediaDetailsActivity.class);
                    Bundle bundle=new Bundle();
                    bundle.putInt("_id",newsId);
                    bundle.putBoolean("NewsOrMedias",true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fra_mycapital_withdraw_tvbtn:
                // Continues only when StringUtils.isFastClick(0) returns false, which filters out
                // repeated taps.
                if (!StringUtils.isFastClick(0)) {
                    String amount = fra_mycapital_withdraw_amount_et.getText().toString();
                    if(StringUtils.isEmpty(amount)){
                        OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
                        builder.setMessage("请输入提现金额");
                        builder.setTitle("温馨提示");
                        builder.setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }else{
                        // compareTo returning 1 means the minimum is larger than the input. With a
                        // minimum of "100", the input "50" shows the dialog while "100" compares
                        // as 0 and passes. The amount is the field text exactly as the watcher
                        // left it.
                        if(AppUtils.parseDecimal(minWithdrawAmount).compareTo(AppUtils.parseDecimal(amount)) == 1){
                            OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
                            builder.setMessage("最小提现金额为" + minWithdrawAmount + "元，请重新输入提现金额");
                            builder.setTitle("温馨提示");
                            builder.setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.create().show();
                        }else{
                            // No upper-limit check happens here because afterTextChanged already
                            // replaces any amount above maxWithdrawAmount. The amount and an input
                            // flag of 2 go to XwWebActivity.
                            Intent intent = new Intent(getActivity(), XwWebActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("withdraw_amount", amount);
                            bundle.putInt("input", 2);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds the last text the watcher wrote after formatting. It is used to restore the field when
     * input cannot be parsed or has too many decimals, and to skip a preview when the text has not
     * changed from it.
     */
    private String lastValidAmount = "";
    /**
     * Keeps the amount field as a formatted number no larger than the maximum, and starts a
     * commission preview for amounts within the limits.
     */
    private TextWatcher amountWatcher = new TextWatcher() {

        // Guards against re-entry while the text is rewritten below
        private boolean updating = false;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String amount = fra_mycapital_withdraw_amount_et.getText().toString();
            if(!StringUtils.isEmpty(amount) && !amount.equals(lastValidAmount)){
                // Both ends are inclusive. With a minimum of 100 and a maximum of 5000, "100" and
                // "5000" request a preview, while "99" and "5001" do not.
                if(AppUtils.parseDecimal(amount).compareTo(AppUtils.parseDecimal(maxWithdrawAmount)) != 1&& AppUtils.parseDecimal(minWithdrawAmount).compareTo(AppUtils.parseDecimal(amount))!=1){
                    Log.e("TAG", "onTextChanged--------------->" + amount);
                    fetchCommissionPreview(amount);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d("TAG", "beforeTextChanged--------------->");
        }

        @Override
        public void afterTextChanged(Editable s) {

            if(updating){
                return;
            }

            // For any text that removeCommas reduces to empty, the field is cleared and
            // lastValidAmount keeps its previous value.
            String newString = fra_mycapital_withdraw_amount_et.getText().toString();
            newString = StringUtils.removeCommas(newString);

            updating = true;

            // Set back to false before each return, so the flag never stays stuck after an early
            // exit.
            if(StringUtils.isEmpty(newString)){
                fra_mycapital_withdraw_amount_et.setText("");
                Log.e("TAG","空"+newString);
                updating = false;
                return;
            }

            // Unparseable text is replaced by lastValidAmount, and the cursor is moved to its end.
            if(AppUtils.parseDecimal(newString) == null){
                Log.e("TAG","不是正常数字"+newString);
                fra_mycapital_withdraw_amount_et.setText(lastValidAmount);
                fra_mycapital_withdraw_amount_et.setSelection(lastValidAmount.length());
                updating = false;
                return;
            }

            // A value above the maximum is replaced by maxWithdrawAmount as sent by the server;
            // lastValidAmount is left unchanged on this path.
            if (AppUtils.parseDecimal(newString).compareTo(AppUtils.parseDecimal(maxWithdrawAmount)) == 1){
                fra_mycapital_withdraw_amount_et.setText(maxWithdrawAmount);
                fra_mycapital_withdraw_amount_et.setSelection(maxWithdrawAmount.length());
                updating = false;
                return;
            }

            // Reformat the integer part; more than two decimals keeps the previous value
            int length = newString.length();
            int dotIndex = newString.indexOf('.');
            String result;

            // With no dot, the whole string is formatted, for example "12345" goes straight to
            // formatThousands.
            if(dotIndex == -1){
                result = AppUtils.formatThousands(newString);
            }else if(dotIndex == length - 1){
                result = AppUtils.formatThousands(newString.replace(".","")) + ".";
            }else{
                int decimalLength = newString.substring(dotIndex + 1, length).length();
                // "1.234" has three decimals and falls back to lastValidAmount, while "1.23" keeps
                // its two decimals after the formatted integer part.
                if(decimalLength > 2){
                    result = lastValidAmount;
                }else{
                    result = AppUtils.formatThousands(newString.substring(0,dotIndex)) + "." + newString.substring(dotIndex + 1, length);
                }
            }

            fra_mycapital_withdraw_amount_et.setText(result);
            fra_mycapital_withdraw_amount_et.setSelection(result.length());
            // Recorded only after setText, so the nested onTextChanged caused by setText still
            // compares against the previous value.
            lastValidAmount = result;
            updating = false;

        }
    };

    /**
     * Calls CapitalApi.fetchWithdrawCalc on its own thread for each qualifying change and posts
     * the result to commissionHandler. Network or parse failures are only printed, so the preview
     * keeps whatever it last showed.
     */
    private void fetchCommissionPreview(final String amount) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject _result = new JSONObject(
                            CapitalApi.fetchWithdrawCalc(amount));

                    Log.e(logTag, _result.toString());

                    Message msg = new Message();
                    // result_object is read only on STATUS_OK, the one code for which
                    // showCommissionInfo reads data.
                    if (_result.getInt("result_code") == AppUtils.STATUS_OK ) {
                        msg.obj = new ApiResponse(_result.getInt("result_code"), _result.getString("result_message"),_result.getJSONObject("result_object"));
                    } else {
                        msg.obj = new ApiResponse(_result.getInt("result_code"),
                                _result.getString("result_message"));
                    }

                    commissionHandler.sendMessage(msg);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * On success this fills commission, arrival amount and detail text, and overwrites the first
     * withdraw amount view with the server's balance. The second withdraw amount view and
     * maxWithdrawAmount are not touched. Any other code goes to handleResponse.
     */
    private void showCommissionInfo(ApiResponse apiResponse) throws JSONException{
        if(apiResponse.getCode() == AppUtils.STATUS_OK){
            fra_mycapital_withdraw_commission.setText(apiResponse.getData().getString("commission"));
            fra_mycapital_withdraw_arrivalAmt.setText(apiResponse.getData().getString("arrivalAmt"));
            fra_mycapital_withdraw_commission_desc.setText(apiResponse.getData().getString("commissionDetail"));
            fra_mycapital_withdraw_withdraw_amount.setText(apiResponse.getData().getString("balance"));
        }else{
            handleResponse(apiResponse);
        }
    }

}
