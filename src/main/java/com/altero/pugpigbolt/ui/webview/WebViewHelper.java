/*
 * Returns the platform WebView's default user agent through App's context.
 */
package com.altero.pugpigbolt.ui.webview;

import android.webkit.WebSettings;

import com.altero.pugpigbolt.App;

public class WebViewHelper {
    public static String getUserAgent() {
        return WebSettings.getDefaultUserAgent(App.getContext());
    }
}
