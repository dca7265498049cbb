/*
 * Shows the web page named by the "media_source_url" extra in a WebView, under a title bar with
 * back and home buttons. initView must run before initData, because initData uses the views
 * initView finds.
 */
package com.evvolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;

public class MediaSourceActivity extends BaseActivity {
    private RelativeLayout titleLayout;
    private TextView titleTv;
    private ImageButton titleBackIB, titleHomeIB;
    private WebView webView;
    private String sourceUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The starting intent must carry extras. Without any, getExtras returns null and this line
        // fails.
        sourceUrl = getIntent().getExtras().getString("media_source_url");
        initView();
        initData();
    }

    private void initView() {
        setContentView(R.layout.act_media_source_layout);
        titleLayout = (RelativeLayout) findViewById(R.id.act_media_source_title);
        titleTv = (TextView) titleLayout.findViewById(R.id.title_tv);
        titleBackIB = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
        titleHomeIB = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
        webView = (WebView) findViewById(R.id.act_media_source_webview);
    }

    private void initData() {
        checkNetwork();
        titleTv.setText("原文");
        titleBackIB.setVisibility(View.VISIBLE);
        titleHomeIB.setVisibility(View.VISIBLE);
        titleBackIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleHomeIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaSourceActivity.this, IndexActivity.class);
                // If IndexActivity is already in the task, CLEAR_TOP removes this screen along
                // with everything else above it. No "index" extra is passed, unlike in the lead
                // screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        // The page is loaded only after the network check and the title bar have been set up.
        webView.loadUrl(sourceUrl);
    }
}
