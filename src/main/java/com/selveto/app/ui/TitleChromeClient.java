/*
 * Mirrors each page title into a TextView and substitutes a fixed fallback title when the reported
 * title is null, empty or only whitespace.
 */
package com.selveto.app.ui;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import kotlin.text.StringsKt;


public final class TitleChromeClient extends WebChromeClient {
    public final TextView titleView;
    public TitleChromeClient(TextView textView) {
        super();
        this.titleView = textView;
    }

    @Override
    public void onReceivedTitle(WebView webView, String str) {
        super.onReceivedTitle(webView, str);
        // isBlank treats "" and "   " alike.
        if (str == null || StringsKt.isBlank(str)) {
            str = "安全支付";
        }
        this.titleView.setText(str);
    }
}
