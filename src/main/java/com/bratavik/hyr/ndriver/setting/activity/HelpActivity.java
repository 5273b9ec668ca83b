/*
 * Shows a web page whose title and URL come from the "title" and "url" extras. Links tapped inside
 * the page load in this same WebView, and the progress bar is hidden once a page finishes loading.
 */
package com.bratavik.hyr.ndriver.setting.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;

/**
 * 网页说明（使用帮助、用户协议）：标题取extra "title"，内容加载extra "url"
 */
public class HelpActivity extends BaseActivity {
    private LinearLayout llPre;
    private TextView tvCurr;
    private ProgressBar pb;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        getWindow().setBackgroundDrawable(null);
        initView();
    }

    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(getIntent().getStringExtra("title"));

        pb = (ProgressBar) findViewById(R.id.pb);
        webView = (WebView) findViewById(R.id.wv);
        webView.getSettings().setJavaScriptEnabled(true);
        // Returning true after loadUrl keeps tapped links in this view instead of passing them to
        // another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hidden after the first page finishes and never shown again, so later link loads
                // run with no progress bar.
                pb.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
