/*
 * Shows the digital certificate screen: it sets the layout, binds the title-bar views through
 * ButterKnife and handles the back and home buttons. Back closes the screen; home returns to
 * IndexActivity with index 4.
 */
package com.evvolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;

/**
 * 数字证书页面
 */
public class CertifyActivity extends BaseActivity {

    @BindView(R.id.title_back_iB)
    ImageButton titleBackIB;
    @BindView(R.id.title_tv)
    TextView titleTv;
    @BindView(R.id.title_home_iB)
    ImageButton titleHomeIB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_certify_layout);
        // Must follow setContentView, because the binding looks the views up in the content that
        // layout installs.
        ButterKnife.bind(this);
        titleTv.setText("数字证书");
        titleHomeIB.setBackgroundResource(R.mipmap.login);
    }

    @OnClick({R.id.title_back_iB, R.id.title_home_iB})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.title_back_iB:
                finish();
                break;
            case R.id.title_home_iB:
                Intent intent = new Intent(CertifyActivity.this, IndexActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("index", 4);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // No finish() here, unlike the back branch; CLEAR_TOP removes this screen when an
                // IndexActivity is already below it in the stack.
                startActivity(intent);
                break;
        }
    }
}
