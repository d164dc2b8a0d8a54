package com.selveto.app.ui

import android.webkit.WebView

/**
 * WebView 关闭回调：停止加载、销毁 WebView、关闭 Dialog，随后刷新套餐列表。
 */
internal class WebViewDismisser(
    private val webView: WebView,
    private val dialog: android.app.Dialog,
    private val activity: VipActivity
) : () -> Unit {
    override fun invoke() {
        // Stopping before destroy halts any pending load; the dialog is dismissed afterwards, then
        // plans reload to show changes after payment.
        webView.stopLoading()
        webView.destroy()
        dialog.dismiss()
        activity.loadProducts()
        // Then queries the trade ("dismiss and query"), as "I have paid" does in the QR dialog.
        activity.startServerPolling()
    }

    fun dismiss() = invoke()
}
