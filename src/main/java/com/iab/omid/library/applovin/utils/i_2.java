package com.iab.omid.library.applovin.utils;

import android.webkit.WebView;

import java.util.Set;

/**
 * Forwards both calls unchanged to m0.e_2 and keeps no state of its own.
 */
public class i_2 {
    public void a(WebView webView, String str) {
        m0.e_2.i(webView, str);
    }

    public void a(WebView webView, String str, Set<String> set, m0.e_2.a_2 listener) {
        m0.e_2.a(webView, str, set, listener);
    }
}
