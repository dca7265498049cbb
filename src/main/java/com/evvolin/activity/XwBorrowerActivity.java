/*
 * Shows a borrower account screen filled from intent extras. onCreate reads the extras, inflates
 * the layout, binds views with ButterKnife and then writes the bank, balance and account text into
 * them. Clicks on the password, bank-card and phone rows open XwWebActivity with an "input" code
 * that picks the web operation there. The record row opens BorrowerWaterActivity, and the button
 * opens BorrowerRepayActivity.
 */
package com.evvolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;
import com.evvolin.util.AppUtils;
import com.squareup.picasso.Picasso;

public class XwBorrowerActivity extends BaseActivity {

    @BindView(R.id.act_xw_borrower_bankcode)
    TextView actXwBorrowerBankcode;
    @BindView(R.id.act_xw_borrower_bankicon)
    ImageView actXwBorrowerBankicon;
    @BindView(R.id.act_xw_borrower_bankname)
    TextView actXwBorrowerBankname;
    @BindView(R.id.act_xw_borrower_bankphone)
    TextView actXwBorrowerBankphone;
    @BindView(R.id.act_xw_borrower_set_password)
    RelativeLayout actXwBorrowerSetPassword;
    @BindView(R.id.act_xw_borrower_set_bankcode)
    RelativeLayout actXwBorrowerSetBankcode;
    @BindView(R.id.act_xw_borrower_set_bankphone)
    RelativeLayout actXwBorrowerSetBankphone;
    @BindView(R.id.act_xw_borrower_water)
    RelativeLayout actXwBorrowerWater;
    @BindView(R.id.act_xw_borrower_balance)
    TextView actXwBorrowerBalance;
    @BindView(R.id.act_xw_borrower_name)
    TextView actXwBorrowerName;
    @BindView(R.id.act_xw_borrower_virtual_card_no)
    TextView actXwBorrowerVirtualCardNo;
    @BindView(R.id.act_xw_borrower_xw_name)
    TextView actXwBorrowerXwName;
    @BindView(R.id.act_xw_borrower_tvbtn)
    TextView actXwBorrowerTvbtn;
    @BindView(R.id.act_xw_borrower_wx_address)
    TextView actXwBorrowerWxAddress;
    @BindView(R.id.title_back_iB)
    ImageButton titleBackIB;
    @BindView(R.id.title_tv)
    TextView titleTv;
    @BindView(R.id.title_home_iB)
    ImageButton titleHomeIB;

    private String bankCardCode;
    private String bankName;
    private String bankImgUrl;
    private String mobile;
    private String borrowerBalance;
    private String borrowerName;
    private String borrowerVirtualCardNo;
    private String borrowerXwName;
    private String borrowerXwAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key that is missing from the extras reads as an empty string. If there are no
        // extras at all, every field stays null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            bankCardCode = bundle.getString("bank_card_code", "");
            bankName = bundle.getString("bank_name", "");
            bankImgUrl = bundle.getString("bank_img_url", "");

            mobile = bundle.getString("mobile", "");
            borrowerBalance = bundle.getString("borrower_balance", "");
            borrowerName = bundle.getString("borrower_name", "");

            borrowerVirtualCardNo = bundle.getString("borrower_virtual_card_no", "");
            borrowerXwName = bundle.getString("borrower_xw_name", "");
            borrowerXwAddress = bundle.getString("borrower_xw_address", "");

        }

        // setContentView must come before ButterKnife.bind, because binding looks up views in the
        // inflated layout. Every @BindView field stays null until then.
        setContentView(R.layout.act_xwborrower_layout);
        ButterKnife.bind(this);

        actXwBorrowerBankcode.setText(bankCardCode);
        actXwBorrowerBankname.setText(bankName);
        actXwBorrowerBankphone.setText("预留手机：" + mobile);
        actXwBorrowerBalance.setText(borrowerBalance + "元");


        //SpannableStringBuilder 用法
        SpannableStringBuilder actXwBorrowerBalanceText = new SpannableStringBuilder(actXwBorrowerBalance.getText().toString());
        // The span runs from 0 to length minus 1, so only the amount is orange and the trailing
        // "元" keeps the default colour. For example, "120.50元" has length 7, so the span covers
        // indices 0 to 6 and colours "120.50".
        actXwBorrowerBalanceText.setSpan(new ForegroundColorSpan(AppUtils.COLOR_ORANGE), 0, actXwBorrowerBalance.getText().length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //设置颜色
        actXwBorrowerBalance.setText(actXwBorrowerBalanceText);

        actXwBorrowerName.setText(borrowerName);
        actXwBorrowerVirtualCardNo.setText(borrowerVirtualCardNo);
        actXwBorrowerXwName.setText(borrowerXwName);
        actXwBorrowerWxAddress.setText(borrowerXwAddress);


        // A blank but non-null URL shows the bundled icon directly. Any other value, null
        // included, goes to Picasso, which shows the same icon if the load fails.
        if (bankImgUrl != null && bankImgUrl.trim().isEmpty()) {
            actXwBorrowerBankicon.setImageResource(R.mipmap.water_xwbankicon);
        } else {
            Picasso.with(this).load(bankImgUrl).error(R.mipmap.water_xwbankicon).into(actXwBorrowerBankicon);
        }
        titleHomeIB.setVisibility(View.INVISIBLE);
        titleTv.setText("借款账户");


    }

    /**
     * One handler serves five views; the intent and bundle are built on every click but used only
     * by the three settings rows. Codes 11, 13 and 14 make XwWebActivity request the step-two
     * pages for the password, bank-card unbind and reserved phone.
     */
    @OnClick({R.id.act_xw_borrower_set_password, R.id.act_xw_borrower_set_bankcode, R.id.act_xw_borrower_set_bankphone, R.id.act_xw_borrower_water, R.id.title_back_iB})
    public void onViewClicked(View view) {
        Intent intent = new Intent(this, XwWebActivity.class);
        Bundle bundle = new Bundle();
        switch (view.getId()) {

            case R.id.act_xw_borrower_water:
                startActivity(new Intent(this, BorrowerWaterActivity.class));
                break;
            case R.id.act_xw_borrower_set_password:
                bundle.putInt("input", 11);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.act_xw_borrower_set_bankcode:
                bundle.putInt("input", 13);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.act_xw_borrower_set_bankphone:
                bundle.putInt("input", 14);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            // The back arrow closes this screen and returns to the one below it.
            case R.id.title_back_iB:
                finish();
                break;
        }
    }

    /**
     * A separate no-argument overload for the repay button; the generated binding calls this one
     * for that view and onViewClicked(View) for the others.
     */
    @OnClick(R.id.act_xw_borrower_tvbtn)
    public void onViewClicked() {

        startActivity(new Intent(this, BorrowerRepayActivity.class));
    }
}
