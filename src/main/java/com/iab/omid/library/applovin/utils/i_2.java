package com.iab.omid.library.applovin.utils;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.Set;

/**
 * Forwards both calls unchanged to WebViewCompat and keeps no state of its own.
 */
public class i_2 {
    public void a(WebView webView, String str) {
        WebViewCompat.removeWebMessageListener(webView, str);
    }

    public void a(WebView webView, String str, Set<String> set, WebViewCompat.WebMessageListener listener) {
        WebViewCompat.addWebMessageListener(webView, str, set, listener);
    }
}
