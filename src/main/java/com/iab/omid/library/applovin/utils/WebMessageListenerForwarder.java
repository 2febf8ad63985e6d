/*
 * Exposes the two static WebViewCompat listener calls as instance methods. Callers can then
 * register or remove a named JavaScript message listener on a WebView through an object they hold.
 */
package com.iab.omid.library.applovin.utils;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.Set;

/**
 * Forwards both calls unchanged to WebViewCompat and keeps no state of its own.
 */
public class WebMessageListenerForwarder {
    public void removeWebMessageListener(WebView webView, String jsObjectName) {
        WebViewCompat.removeWebMessageListener(webView, jsObjectName);
    }

    public void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
        WebViewCompat.addWebMessageListener(webView, jsObjectName, allowedOriginRules, listener);
    }
}
