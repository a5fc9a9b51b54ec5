/*
 * Loads the privacy policy address from a string resource into a full-screen WebView built in
 * code, without a layout file.
 */
package com.sydator.fireworks;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the privacy policy page.
 */
public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getString(R.string.privacyPolicyLink));
    }
}
