/*
 * Destroys the held WebView when its dialog is dismissed, whatever caused the dismissal, which
 * releases its resources; the WebView must not be used afterwards.
 */
package com.selveto.app.ui;

import android.content.DialogInterface;
import android.webkit.WebView;


public final class WebViewDismissListener implements DialogInterface.OnDismissListener {
    public final WebView webView;

    public WebViewDismissListener(WebView webView) {
        this.webView = webView;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        WebView webView = this.webView;
        webView.destroy();
    }
}
