/*
 * Acts as a WebViewClient for two hosts, chosen by the type code, with the host cast to a
 * ProgressBar or a VipActivity to match. Type 0 hides its progress bar once a page finishes and
 * loads every requested URL itself in the same WebView. Other types keep the default page-finished
 * behaviour and let http and https links load normally. Any other scheme goes to an ACTION_VIEW
 * intent started from the VipActivity.
 */
package com.selveto.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import kotlin.jvm.internal.Intrinsics;


public final class PageWebViewClient extends WebViewClient {
    public final int type;
    /**
     * Typed as KeyEvent.Callback, which both View and Activity implement, so it can hold either
     * host.
     */
    public final KeyEvent.Callback host;

    public PageWebViewClient(KeyEvent.Callback callback, int i) {
        this.type = i;
        this.host = callback;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        switch (this.type) {
            case 0:
                Intrinsics.checkNotNullParameter(webView, "view");
                Intrinsics.checkNotNullParameter(str, "url");
                ((ProgressBar) this.host).setVisibility(View.GONE);
                break;
            default:
                super.onPageFinished(webView, str);
                break;
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        String string;
        boolean handled = true;
        switch (this.type) {
            case 0:
                Intrinsics.checkNotNullParameter(webView, "view");
                Intrinsics.checkNotNullParameter(webResourceRequest, "request");
                // Returns true after loading, so the WebView does not also load the URL on its
                // own.
                webView.loadUrl(webResourceRequest.getUrl().toString());
                break;
            default:
                if (webResourceRequest != null) {
                    Uri url = webResourceRequest.getUrl();
                    if (url == null || (string = url.toString()) == null) {
                        handled = false;
                    } else if (string.startsWith("http://") || string.startsWith("https://")) {
                        handled = false;
                    } else {
                        // non-web schemes are handed to another app
                        try {
                            ((VipActivity) this.host).startActivity(new Intent("android.intent.action.VIEW", Uri.parse(string)));
                        } catch (Exception unused) {
                        }
                    }
                } else {
                    handled = false;
                }
                break;
        }
        return handled;
    }
}
