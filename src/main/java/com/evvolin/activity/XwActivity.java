/*
 * Shows a linked bank card's number, bank name, reserved mobile and icon from the starting extras,
 * along with rows that open XwWebActivity or XwAuthorizationActivity. ButterKnife binds the
 * annotated views and click methods once the layout is set. The XwWebActivity rows differ only in
 * the "input" extra they send. The open-borrower row appears only while xw_borrower_status is 0.
 */
package com.evvolin.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.evvolin.view.TwoButtonDialog;
import com.squareup.picasso.Picasso;

public class XwActivity extends BaseActivity {

    /**
     * ButterKnife fills these fields through generated code, which is why they are not private;
     * they stay null until ButterKnife.bind runs in onCreate.
     */
    @BindView(R.id.title_back_iB)
    ImageButton titleBackIB;
    @BindView(R.id.title_home_iB)
    ImageButton titleHomeIB;
    @BindView(R.id.title_tv)
    TextView titleTv;
    @BindView(R.id.act_xw_bankicon)
    ImageView actXwBankicon;
    @BindView(R.id.act_xw_bankcode)
    TextView actXwBankcode;
    @BindView(R.id.act_xw_bankname)
    TextView actXwBankname;
    @BindView(R.id.act_xw_bankphone)
    TextView actXwBankphone;
    @BindView(R.id.act_xw_authorization)
    RelativeLayout actXwAuthorization;
    @BindView(R.id.act_xw_authorization_view)
    View actXwAuthorizationView;
    @BindView(R.id.act_xw_open_borrower)
    RelativeLayout actXwOpenBorrower;
    @BindView(R.id.act_xw_open_borrower_view)
    View actXwOpenBorrowerView;
    @BindView(R.id.act_xw_set_password)
    RelativeLayout actXwSetPassword;
    @BindView(R.id.act_xw_set_bankcode_view)
    View actXwSetBankcodeView;
    @BindView(R.id.act_xw_set_bankcode)
    RelativeLayout actXwSetBankcode;
    @BindView(R.id.act_xw_set_bankphone_view)
    View actXwSetBankphoneView;
    @BindView(R.id.act_xw_set_bankphone)
    RelativeLayout actXwSetBankphone;


    private String bankCardCode;
    private String bankName;
    //银行图标链接
    private String bankImgUrl;
    //手机号
    private String mobile;
    private int borrowerStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();

        // Extras are optional. Without them the strings stay null and borrowerStatus stays 0; with
        // them, each missing key falls back to an empty string or 0.
        if (bundle != null) {
            bankCardCode = bundle.getString("bank_card_code", "");
            bankName = bundle.getString("bank_name", "");
            bankImgUrl = bundle.getString("bank_img_url", "");
            mobile = bundle.getString("mobile", "");
            borrowerStatus = bundle.getInt("xw_borrower_status", 0);
        }

        setContentView(R.layout.act_xw_layout);
        // Must follow setContentView, because binding looks the ids up in the inflated layout.
        ButterKnife.bind(this);
        actXwBankcode.setText(bankCardCode);
        actXwBankname.setText(bankName);
        actXwBankphone.setText("预留手机：" + mobile);
        // An empty or missing URL uses the bundled icon directly, because Picasso rejects an empty
        // path; a URL that fails to load falls back to the same icon through error().
        if (TextUtils.isEmpty(bankImgUrl)) {
            actXwBankicon.setImageResource(R.mipmap.water_xwbankicon);
        } else {
            Picasso.with(this).load(bankImgUrl).error(R.mipmap.water_xwbankicon).into(actXwBankicon);
        }
        titleHomeIB.setVisibility(View.INVISIBLE);
        titleTv.setText("银行存管");

        // Status 0 shows the open-borrower row together with its companion view; any other value
        // removes both with GONE, so they take no space.
        if (borrowerStatus == 0) {
            actXwOpenBorrower.setVisibility(View.VISIBLE);
            actXwOpenBorrowerView.setVisibility(View.VISIBLE);
        } else {
            actXwOpenBorrower.setVisibility(View.GONE);
            actXwOpenBorrowerView.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.title_back_iB)
    public void onTitleBackIBClicked() {
        finish();
    }

    /**
     * The home button is made invisible in onCreate, and this handler does nothing.
     */
    @OnClick(R.id.title_home_iB)
    public void onTitleHomeIBClicked() {
    }

    @OnClick(R.id.act_xw_set_password)
    public void onActXwSetPasswordClicked() {
        // Only the "input" extra differs between the web rows: 5 here, 7 for the bank card, 8 for
        // the bank phone and 9 for opening the borrower account.
        Intent intent = new Intent(XwActivity.this, XwWebActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("input", 5);
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    @OnClick(R.id.act_xw_set_bankcode)
    public void onActXwSetBankcodeClicked() {
        Intent intent = new Intent(XwActivity.this, XwWebActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("input", 7);
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    @OnClick(R.id.act_xw_set_bankphone)
    public void onActXwSetBankphoneClicked() {
        Intent intent = new Intent(XwActivity.this, XwWebActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("input", 8);
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    @OnClick(R.id.act_xw_open_borrower)
    public void onactXwOpenBorrowerClicked() {
        TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(this);
        builder.setMessage("开通借款账户后您才可以借款");
        builder.setTitle("温馨提示");
        // The dismiss-only listener sits in the positive slot and the proceeding one in the
        // negative slot. Only the negative button opens XwWebActivity with input 9 and closes this
        // screen.
        builder.setPositiveButton(
                "取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(
                "确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(XwActivity.this, XwWebActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("input", 9);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        // Finishing removes this page from the back stack, so leaving the web
                        // screen does not return here.
                        finish();
                    }
                });

        builder.create().show();
    }

    @OnClick(R.id.act_xw_authorization)
    public void onactXwAuthorizationClicked() {
        startActivity(new Intent(XwActivity.this, XwAuthorizationActivity.class));
    }
}
