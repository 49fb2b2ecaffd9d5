/*
 * Opens the page named by the "url" extra in a JavaScript-enabled WebView, titled by the "title"
 * extra, and shows the loading indicator from page start until the page finishes or fails. The
 * back key walks the WebView history before leaving the screen. onPageFinished follows a payment
 * flow: a URL carrying "merchantUrl=" yields the return address, reaching that address closes the
 * screen, and any other "/view.aspx" page asks whether to leave.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralsanix.app.R;

import app.util.DialogHelper;
import app.util.Logger;

import app.base.MasterActivity;

public class WebActivity extends MasterActivity implements View.OnClickListener {
    public WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = (WebView) findViewById(R.id.webClient);
        webView.getSettings().setJavaScriptEnabled(true);
        // Both clients are field initializers, so they already exist when initData installs them
        // here.
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
    }

    @Override
    public void initData() {
        initWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
            // Nulled after destroy, so no later call reaches the destroyed view.
            webView = null;
        }
    }

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    };

    @Override
    public boolean interceptBack() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed only while the WebView has history; otherwise the default handling
        // runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // WebView.onResume and onPause are called by reflection; if the lookup or the call
            // fails, including on a null webView, the exception is only logged.
            Class.forName("android.webkit.WebView")
                    .getMethod("onResume", (Class[]) null)
                    .invoke(webView, (Object[]) null);
        } catch (Exception e) {
            Logger.error("WebActivity", "Error", e);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(webView, (Object[]) null);
        } catch (Exception e) {
            Logger.error("WebActivity", "Error", e);
        }
    }

    @Override
    public void initViews() {
        setContentView(R.layout.web_activity);
    }

    @Override
    public void initListeners() {
        loadPageFromIntent();
    }

    private void loadPageFromIntent() {
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");
        // webView must already be bound by initData before this runs.
        webView.loadUrl(url);
        setTitleText(title);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Empty until a "merchantUrl=" page is seen; the isEmpty check below keeps an empty value from
     * ever matching.
     */
    private String merchantUrl = "";
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            dismissLoading();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showLoading();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissLoading();
            Logger.debug("WebActivity----------", "onPageFinished url=" + url);
            try {
                if (url.contains("merchantUrl=")) {
                    // The value starts right after the 12-character "merchantUrl=" key and ends
                    // just past the 10-character "/view.aspx", so it keeps everything up to and
                    // including that path. If the path is missing or comes before the key,
                    // substring throws, the empty catch swallows it, and the checks below run on
                    // this URL.
                    merchantUrl = url.substring(url.indexOf("merchantUrl=") + 12, url.indexOf("/view.aspx") + 10);
                    return;
                }
            } catch (Exception ex) {
            }

            Logger.debug("WebActivity----------", "onPageFinished merchantUrl=" + merchantUrl);

            // The exact match is tested first because the return address itself contains
            // "/view.aspx" and must close without the prompt.
            if (!TextUtils.isEmpty(merchantUrl)
                    && url.equals(merchantUrl)) {
                closePage();
                return;
            } else if (url.contains("/view.aspx")) {
                DialogHelper.showConfirm(WebActivity.this, "是否退出支付？", new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Whenever DialogHelper invokes this callback, the page closes.
                        closePage();
                        return false;
                    }
                });
            }
        }
    };

    private void closePage() {
        hideKeyboard();
        finish();
    }
}
