/*
 * Fills the screen with a WebView built in code rather than from a layout, and loads the privacy
 * policy address from IConstant into it.
 */
package com.mellevex.tibeiv.main;

import android.os.Bundle;
import android.webkit.WebView;

import com.mellevex.tibeiv.IConstant;

/**
 * Shows the privacy policy page in a WebView.
 */
public class PrivacyActivity extends BaseVpnActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(IConstant.privacyPolicyUrl);
    }
}
