/*
 * Loads a URL passed in the intent extra intent_url into a WebView built in code and placed inside
 * the webview_content container. onCreate binds the container and the back control, then
 * setupWebView creates and configures the WebView, and onDestroy tears it down.
 */
package com.pelronix.ravo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.pelronix.ravo.app.R;

public class WebActivity extends BaseActivity {
    public LinearLayout webContainer;
    public LinearLayout backLayout;
    public WebView webView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        bindViews();
        setupWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView stays null only if the WebView constructor itself threw in setupWebView.
        if (webView != null) {
            webView.destroy();
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    public final void setupWebView() {
        backLayout.setOnClickListener(view -> onBackClick(view));
        Intent intent = getIntent();
        try {
            // Any exception while building or loading is only logged, and the page stays empty. If
            // it happens after construction, webView is set but never added to the container, and
            // onDestroy still destroys it.
            webView = new WebView(this);
            WebSettings webSettings = webView.getSettings();
            // JavaScript is on and file access is off. Zoom support is enabled, while display of
            // the on-screen zoom controls is turned off.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setAllowFileAccess(false);
            webSettings.setSupportZoom(true);
            String url = intent.getStringExtra("intent_url");
            webView.loadUrl(url);
            webContainer.addView(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void bindViews() {
        try {
            webContainer = findViewById(R.id.webview_content);
            backLayout = findViewById(R.id.ll_web_back);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
