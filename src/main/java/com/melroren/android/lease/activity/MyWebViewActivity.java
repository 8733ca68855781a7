/*
 * Generic web screen. The title and url come from the launching intent, the back button finishes
 * the screen, and the page loads in an in-app WebView.
 */
package com.melroren.android.lease.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melroren.android.lease.R;
import com.melroren.android.lease.util.CommonUtils;

/**
 * Shows the web page of the "url" extra under the "title" extra.
 */
public class MyWebViewActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_web_view);
        initViews();
    }

    public void initViews() {
        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");

        // A missing title shows as empty text instead of passing null to the title view.
        setTopbarTitle(title == null ? "" : title, null);
        setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.web_view);
        // Links open inside this screen rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // Without a url, the WebView stays blank.
        if (!CommonUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }
}
