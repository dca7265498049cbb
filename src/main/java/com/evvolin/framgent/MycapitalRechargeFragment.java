/*
 * Shows the user's balances and bound bank card for recharging, lets them type an amount, and
 * opens a web page either to recharge or to unbind the card. loadRechargeInfo fetches the data on
 * a background thread and posts an ApiResponse to resultHandler, which calls showRechargeInfo and
 * then showWarning on the main thread. showWarning sets unbindMode, and that flag decides whether
 * the button opens the unbind page or checks the amount and calls goToRecharge. amountWatcher
 * reformats the input with thousands separators as the user types and falls back to lastAmount on
 * bad input. Data loads when the view is created and again on every onResume.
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
import android.widget.RelativeLayout;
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
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MycapitalRechargeFragment extends BaseFragment {

    /**
     * Used as the log tag and as the analytics page name passed to MobclickAgent in onResume and
     * onPause.
     */
    private String pageName = "MycapitalRechargeFragment";

    //页面控件
    private TextView amountText;                                     //总金额
    private TextView withdrawAmountText;                             //可提现金额
    /**
     * Filled from the "card_amount" field of a successful reply.
     */
    private TextView cardAmountText;
    private TextView bonusAmountText;                                //红包余额
    private TextView rechargeButton;                                 //立即充值按钮
    private EditText amountInput;                                    //充值金额输入框
    private RelativeLayout blueColumn;
    /**
     * Receives the "bank_name" field, while bankNameText below receives the separate "bank" field.
     */
    private TextView blueColumnText;
    private TextView singleLimitText;                                //单笔限额
    private TextView dayLimitText;                                   //日累计限额
    private TextView monthLimitText;                                 //月累计限额
    private ImageView bankCardImage;                                 //银行logo
    private TextView bankNameText;                                   //银行名称
    private TextView bankCardCodeText;                               //银行卡卡号
    private TextView bankNewsText;                                   //充值提示

    //充值信息加载接口回调消息
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs on the main thread, so views may be touched here. The parent fragment's
            // activity must be a MyCapitalActivity or the cast throws. A JSONException from a
            // missing field still hides the loading indicator. A reply that comes after the
            // fragment was detached is dropped.
            if (getActivity() == null) {
                return;
            }
            try {
                ((MyCapitalActivity) getParentFragment().getActivity()).hideLoading();
                // msg.obj is always an ApiResponse here, because loadRechargeInfo is the only code
                // that sends to this handler.
                ApiResponse response = (ApiResponse) msg.obj;
                showRechargeInfo(response);
            } catch (JSONException e) {
                ((MyCapitalActivity) getParentFragment().getActivity()).hideLoading();
                e.printStackTrace();
            }
        }
    };

    //是否是解绑模式
    private boolean unbindMode = false;

    /**
     * 生命周期
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        View view = inflater.inflate(R.layout.fra_mycapital_recharge_layout, container, false);
        // Must run before setListenersAndLoad, which uses amountInput and rechargeButton and would
        // throw on unbound fields.
        bindViews(view);
        setListenersAndLoad();
        return view;
    }

    //绑定控件信息函数
    private void bindViews(View view) {
        // 银行卡余额信息部分
        amountText = view.findViewById(R.id.fra_my_capital_recharge_amount);
        withdrawAmountText = view.findViewById(R.id.fra_my_capital_recharge_withdraw_amount);
        cardAmountText = view.findViewById(R.id.fra_my_capital_recharge_card_amount);
        bonusAmountText = view.findViewById(R.id.fra_my_capital_recharge_bonus_amount);
        // 不同栏分割填写部分
        rechargeButton = view.findViewById(R.id.fra_my_capital_recharge_tvbtn);
        amountInput = view.findViewById(R.id.fra_mycapital_recharge_input);
        blueColumn = view.findViewById(R.id.fra_mycapital_recharge_blue_column);
        blueColumnText = view.findViewById(R.id.item_blue_column_tv);
        singleLimitText = view.findViewById(R.id.fra_mycapital_recharge_single_limit);
        dayLimitText = view.findViewById(R.id.fra_mycapital_recharge_day_limit);
        monthLimitText = view.findViewById(R.id.fra_mycapital_recharge_month_limit);
        bankCardImage = view.findViewById(R.id.fra_mycapital_recharge_bankcard_iv);
        bankNameText = view.findViewById(R.id.fra_mycapital_recharge_bankcard_bank);
        bankCardCodeText = view.findViewById(R.id.fra_mycapital_recharge_bankcardcode);
        bankNewsText = view.findViewById(R.id.fra_mycapital_recharge_banknews);
    }

    //设置和加载信息函数
    private void setListenersAndLoad() {
        // 展示输入的金额格式
        amountInput.addTextChangedListener(amountWatcher);
        // 展示银行卡余额信息和充值过程中的变化情况
        loadRechargeInfo();
        //立即充值按钮点击处理
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps that StringUtils.isFastClick reports as too quick are ignored, so one burst
                // of taps opens only one page.
                if (StringUtils.isFastClick(1)) {
                    return;
                }
                if (unbindMode) { //如果需要解绑，那么点击就是跳转到解绑页面
                    Intent intent = new Intent(getActivity(), XwWebActivity.class);
                    Bundle bundle = new Bundle();
                    // XwWebActivity reads the "input" extra; this flow passes 7 for the unbind
                    // page, while goToRecharge passes 1.
                    bundle.putInt("input", 7);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    return;
                }
                //正常充值过程输入框可能出现的两种情况判断
                if (StringUtils.isEmpty(amountInput.getText().toString())) { //输入框未填写
                    OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
                    builder.setMessage("请输入充值金额");
                    builder.setTitle("温馨提示");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    return;
                } else if (AppUtils.parseDecimal(amountInput.getText().toString()).compareTo(AppUtils.parseDecimal("1")) == -1) { //充值金额小于1元
                    OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
                    builder.setMessage("充值金额至少1元！");
                    builder.setTitle("温馨提示");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Clearing the field re-enters amountWatcher, which takes its empty
                            // branch.
                            amountInput.setText("");
                        }
                    });
                    builder.create().show();
                    return;
                }
                //进入充值页面，带入充值金额
                goToRecharge();
            }
        });
    }

    private void goToRecharge() {
        // The saved text keeps the watcher's formatting, so an entry shown as "1,234.5" is sent as
        // chargeAmt "1,234.5".
        String amount = amountInput.getText().toString(); //先存住充值金额
        // Clearing before leaving means the field is empty when the user comes back from the web
        // page.
        amountInput.setText("");                          //去充值之前先把输入框清空
        // 需要访问网页加载充值页面
        Intent intent = new Intent(getActivity(), XwWebActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("chargeAmt", amount);           //带入充值金额
        bundle.putInt("input", 1);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    //获取并展示充值信息
    private void loadRechargeInfo() {
        ((MyCapitalActivity) getParentFragment().getActivity()).showLoading();
        // The network call runs off the main thread, and its result is handed to resultHandler so
        // that views are updated there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject(CapitalApi.getXwCharge());
                    Message msg = new Message();
                    Log.e(pageName, object.toString());
                    // Only success replies carry "result_object", so a failure builds an
                    // ApiResponse without data and showRechargeInfo must not read getData in that
                    // case.
                    if (object.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(object.getInt("result_code"), object.getString("result_message"), object.getJSONObject("result_object"));
                    } else {
                        msg.obj = new ApiResponse(object.getInt("result_code"), object.getString("result_message"));
                    }
                    resultHandler.sendMessage(msg);
                } catch (IOException e) {
                    // On a network or parse failure no message is sent, so resultHandler never
                    // runs for this load.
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
     * Each getString throws JSONException when its key is missing, which stops the remaining
     * fields from being set; the caller catches it.
     */
    private void showRechargeInfo(ApiResponse response) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) { //代表加载成功

            amountText.setText(response.getData().getString("amount"));
            withdrawAmountText.setText(response.getData().getString("withdraw_amount"));
            cardAmountText.setText(response.getData().getString("card_amount"));
            bonusAmountText.setText(response.getData().getString("bonus_amount"));
            blueColumnText.setText(response.getData().getString("bank_name"));
            singleLimitText.setText(response.getData().getString("single_limit"));
            dayLimitText.setText(response.getData().getString("day_limit"));
            monthLimitText.setText(response.getData().getString("month_limit"));
            bankNameText.setText(response.getData().getString("bank"));
            // Wraps the card code in full-width parentheses, so "6222" is shown as "（6222）".
            bankCardCodeText.setText("（"+response.getData().getString("card_code")+"）");
            String bank_pic_url = response.getData().getString("bank_pic_url");
            // With an empty URL no load is started, so the image keeps whatever it showed before.
            if (!StringUtils.isEmpty(bank_pic_url)) {
                Picasso.with(getActivity()).load(bank_pic_url).into(bankCardImage);
            }
            //设置提示框内容，充值警告或者解绑说明
            showWarning(response.getData().getString("warn_content"), response.getData().getInt("news_id"), response.getData().getString("charge_stop_info"));
        } else {
            // Non-OK codes go to the base class handleResponse, and the fields keep their old
            // values.
            handleResponse(response);
        }
    }

    private void showWarning(String warn_content, final int news_id, String stop_info) {
        // stop_info takes priority: when it is non-empty, warn_content is ignored and the button
        // switches to unbind mode.
        if (!StringUtils.isEmpty(stop_info)) {  //如果提示信息需要解绑银行卡
            unbindMode = true;            //说明需要解绑在“立即充值”按钮上增加一个跳转功能去解绑
            bankNewsText.setVisibility(View.VISIBLE);
            bankNewsText.setText(stop_info);
            bankNewsText.setTextColor(AppUtils.COLOR_DARK_RED);
            bankNewsText.setBackgroundColor(AppUtils.COLOR_LIGHT_RED);
            // The label and the mode are recomputed on every load, so an earlier unbind state is
            // undone once stop_info comes back empty.
            rechargeButton.setText("解绑银行卡");
        } else {                        //如果提示信息没有需要解绑的提醒
            unbindMode = false;             //说明正常充值在充值过程中有一些警告提示
            rechargeButton.setText("立即充值");
            if (StringUtils.isEmpty(warn_content)) {
                // With neither message, the whole notice is hidden.
                bankNewsText.setVisibility(View.GONE);
            } else {
                bankNewsText.setVisibility(View.VISIBLE);
                bankNewsText.setText(warn_content + "查看详情>>");
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(
                        bankNewsText.getText().toString());
                // The span covers only the appended
                // six characters "查看详情>>", e.g. for a 10-character warning it runs from 10 to 16.
                ForegroundColorSpan greenSpan = new ForegroundColorSpan(
                        AppUtils.COLOR_DARK_GREEN);
                //末尾"查看详情>>"六个字符着色
                stringBuilder.setSpan(greenSpan,bankNewsText.getText().length() - 6,
                        bankNewsText.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Setting the builder replaces the plain text so the colour span takes effect.
                bankNewsText.setText(stringBuilder);
                // news_id is final so this listener can capture it and open the matching article.
                bankNewsText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), NewsOrMediaDetailsActivity.class);
                        Bundle bundle = new Bundle();
                        // The detail activity receives the article id and NewsOrMedias=true.
                        bundle.putInt("_id", news_id);
                        bundle.putBoolean("NewsOrMedias", true);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }
        }
    }


    //格式化输入金额
    private String lastAmount = ""; //记录上一次输入框中的金额数字

    //编辑文字改变过程中的逻辑判断
    private TextWatcher amountWatcher = new TextWatcher() {

        // Guards against re-entry, because each setText below fires afterTextChanged again and
        // would otherwise recurse.
        private boolean isEditing = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d("TAG", "beforeTextChanged--------------->");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {

            if (isEditing) {
                return;
            }
            Log.d("TAG", "afterTextChanged--------------->");

            // Reads the field and strips its separators, so "12,345" becomes "12345" before it is
            // parsed.
            String amount = StringUtils.removeCommas(amountInput.getText().toString());

            isEditing = true;

            if (StringUtils.isEmpty(amount)) {
                amountInput.setText("");
                Log.e("TAG", "空" + amount);
                isEditing = false;
                return;
            }
            // When parseDecimal returns null, the previous valid text is restored.
            if (AppUtils.parseDecimal(amount) == null) {
                Log.e("TAG", "不是正常数字" + amount);
                amountInput.setText(lastAmount);
                isEditing = false;
                return;
            }
            // Amounts above 500000 are clamped: "600000" becomes "500,000" with the cursor at 7,
            // its length; lastAmount is not updated on this branch.
            if (AppUtils.parseDecimal(amount).compareTo(AppUtils.parseDecimal("500000")) == 1) {
                amountInput.setText("500,000");
                amountInput.setSelection(7);
                isEditing = false;
                return;
            }

            String result;//最后的输入结果字符串
            int strLen = amount.length();//金额数字字符串中共有字符的数目
            int index = amount.indexOf('.');//小数点的位置
            if (index == -1) { //金额数字字符串中没有'.'说明是个整数
                // A whole number has only its digits reformatted by AppUtils.formatThousands.
                result = AppUtils.formatThousands(amount);
            } else {
                if (index == strLen - 1) {//输入框中最后一个字符是'.'
                    // A trailing dot is kept: "1234." is formatted without the dot and the dot is
                    // added back, so the user can go on typing decimals.
                    result = AppUtils.formatThousands(amount.replace(".", "")) + ".";
                } else if (amount.substring(index + 1, strLen).length() > 2) {//小数点后面超过两位
                    // More than two decimals are refused by restoring the last text, so typing
                    // "1.234" reverts to "1.23".
                    result = lastAmount;
                } else {//符合要求的输入正规数字字符串
                    // The integer part is formatted on its own and the one or two decimal digits
                    // are appended unchanged.
                    result = AppUtils.formatThousands(amount.substring(0, index)) + "." + amount.substring(index + 1, strLen);
                }
            }
            amountInput.setText(result); // 重新设置输入框中的值
            // Reformatting changes the text length, so the cursor is moved to the end.
            amountInput.setSelection(result.length());//设置光标
            // lastAmount changes only here, so it always holds the last text that passed every
            // check.
            lastAmount = result;
            isEditing = false;

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(pageName);
        // Reloads so balances and unbind mode refresh after returning from XwWebActivity; on first
        // display this runs after the load already started from onCreateView.
        loadRechargeInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onPageStart in onResume.
        MobclickAgent.onPageEnd(pageName);
    }
}
