/*
 * Creates a payment order for a VIP product and opens a payment screen for it. It stores the trade
 * number on the activity, then takes the first non-empty value of payurl, urlscheme and qrcode. A
 * link or scheme opens a full-screen dialog with a WebView. A QR code opens an AlertDialog whose
 * image loads on the IO dispatcher. A failed call, isSuccess false or no usable field shows
 * nothing. Dialogs are built only while the activity is neither finishing nor destroyed.
 */
package com.selveto.app.ui

import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.selveto.app.api.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * It changes views after the request returns, so it must resume on the main thread.
 */
internal suspend fun vipPaymentCoroutine(
    activity: VipActivity,
    product: com.selveto.app.api.ProductItem,
    payType: String,
    progressOverlay: android.widget.ProgressBar
) {
    // The price is sent as text with exactly two decimals and a dot, e.g. 9.9 becomes "9.90" on
    // every device.
    val payResult = activity.mainViewModel.apiRepository.createPayment(
        money = String.format(java.util.Locale.US, "%.2f", product.price),
        label = product.label,
        payType = payType
    )

    // The overlay is hidden before any branch, so it clears on success and failure alike.
    progressOverlay.visibility = android.view.View.GONE

    // A failed request, or a response with isSuccess false, ends with no dialog and no message;
    // only the overlay disappears.
    if (payResult is ApiResult.Success) {
        val resp = payResult.data
        if (resp.isSuccess) {
            val tradeNo = resp.data.tradeNo
            // This is set before the URL check, so the trade number is kept even when no link or
            // QR code follows.
            activity.pendingTradeNo = tradeNo
            // The first non-empty field wins. For example, with both payurl and qrcode set, the
            // WebView path runs and the QR dialog never shows.
            val payUrl = when {
                resp.payurl.isNotEmpty() -> resp.payurl
                resp.urlscheme.isNotEmpty() -> resp.urlscheme
                resp.qrcode.isNotEmpty() -> {
                    // If the activity is finishing or destroyed, no dialog is built, but the
                    // branch still returns below.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        val dp = activity.resources.displayMetrics.density
                        // This converts 220 dp to pixels, e.g. density 3.0 gives 660 px. The
                        // server image is requested at 220x220, and FIT_CENTER scales it into this
                        // box.
                        val sizePx = (220 * dp).toInt()

                        val container = android.widget.LinearLayout(activity).apply {
                            orientation = android.widget.LinearLayout.VERTICAL
                            gravity = android.view.Gravity.CENTER
                            setPadding(
                                (24 * dp).toInt(),
                                (20 * dp).toInt(),
                                (24 * dp).toInt(),
                                (8 * dp).toInt()
                            )
                        }

                        val qrImageView = android.widget.ImageView(activity).apply {
                            layoutParams = android.widget.LinearLayout.LayoutParams(sizePx, sizePx)
                            .apply {
                                gravity = android.view.Gravity.CENTER
                            }
                            scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
                            // A system placeholder drawable shows before any QR image is set.
                            setImageResource(android.R.drawable.ic_menu_gallery)
                        }
                        val hintView = android.widget.TextView(activity).apply {
                            text = "请使用微信/支付宝扫码支付"
                            textSize = 13f
                            setTextColor(android.graphics.Color.parseColor("#757575"))
                            gravity = android.view.Gravity.CENTER
                            layoutParams = android.widget.LinearLayout.LayoutParams(
                                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                            ).apply {
                                topMargin = (12 * dp).toInt()
                            }
                        }
                        // This is passed to VipImageLoader together with the dialog and the image
                        // view.
                        val loadingView = android.widget.TextView(activity).apply {
                            text = "二维码加载中..."
                            textSize = 12f
                            setTextColor(android.graphics.Color.parseColor("#AAAAAA"))
                            gravity = android.view.Gravity.CENTER
                            layoutParams = android.widget.LinearLayout.LayoutParams(
                                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                            ).apply {
                                topMargin = (4 * dp).toInt()
                            }
                        }

                        // Children stack vertically in this order: QR image, hint, loading text.
                        container.addView(qrImageView)
                        container.addView(hintView)
                        container.addView(loadingView)

                        // Back or an outside tap cancels the dialog. Only the positive button
                        // starts server polling; the negative button just dismisses.
                        val qrDialog = AlertDialog.Builder(activity)
                            .setTitle("扫码支付")
                            .setView(container)
                            .setCancelable(true)
                            .setPositiveButton("我已完成支付") { _, _ ->
                                activity.startServerPolling()
                            }
                            .setNegativeButton("取消", null)
                            .create()
                        // The dialog is shown before the image request starts, so the placeholder
                        // and loading text appear first.
                        qrDialog.show()
                        // Gravity is set after show, once the dialog has its window.
                        qrDialog.window?.setGravity(android.view.Gravity.CENTER)

                        // The base comes from the selveto.qr.base system property, or a built-in
                        // default when unset. The QR payload is URL-encoded into the data
                        // parameter, so characters such as & or ? do not break the query.
                        val qrUrl =
                            System.getProperty("selveto.qr.base", "https://api.qrserver.com/v1/create-qr-code/") + "?size=220x220&data=" +
                                    Uri.encode(resp.qrcode)

                        // The load runs on Dispatchers.IO inside the activity's lifecycleScope, so
                        // it is cancelled if the activity is destroyed.
                        activity.lifecycleScope.launch(Dispatchers.IO) {
                            VipImageLoader(
                                qrUrl,
                                activity,
                                qrDialog,
                                qrImageView,
                                loadingView
                            ).loadImage()
                        }
                    }


                    // The QR branch returns whether or not a dialog was shown, so only payurl or
                    // urlscheme reach the WebView code.
                    return
                }

                else -> return
            }

            // A dialog needs a live activity window, so nothing is built while the activity is
            // finishing or destroyed.
            if (!activity.isFinishing && !activity.isDestroyed) {
                val dp = activity.resources.displayMetrics.density

                // The outer layout holds the bar on top and the WebView below.
                val outerLayout = android.widget.LinearLayout(activity).apply {
                    orientation = android.widget.LinearLayout.VERTICAL
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT
                    )
                }

                // The title goes at index 0 and the done button at index 1. The getChildAt lookups
                // below depend on this order.
                val barLayout = android.widget.LinearLayout(activity).apply {
                    orientation = android.widget.LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    setBackgroundColor(android.graphics.Color.parseColor("#FFFFFF"))
                    setPadding(
                        (16 * dp).toInt(),
                        (12 * dp).toInt(),
                        (16 * dp).toInt(),
                        (12 * dp).toInt()
                    )
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // An elevation of 4 dp, converted to pixels, lifts the bar above the WebView.
                    elevation = 4 * dp
                }

                barLayout.addView(android.widget.TextView(activity).apply {
                    text = "安全支付"
                    textSize = 16f
                    setTextColor(android.graphics.Color.parseColor("#1A1A1A"))
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    // Width 0 with weight 1 lets the title fill all space left of the done button.
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        0,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f
                    )
                })

                // This is index 1. Its click listener is attached only after the dismisser exists.
                barLayout.addView(android.widget.TextView(activity).apply {
                    text = "已完成支付"
                    textSize = 14f
                    setTextColor(android.graphics.Color.parseColor("#2D2250"))
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    setPadding((12 * dp).toInt(), (6 * dp).toInt(), 0, (6 * dp).toInt())
                    isClickable = true
                    isFocusable = true
                })

                // Height 0 with weight 1 gives the WebView all the height below the bar.
                val webView = android.webkit.WebView(activity).apply {
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                    )
                    settings.apply {
                        // The payment page may run scripts and use DOM storage.
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        // Overview mode with a wide viewport fits the page width to the screen,
                        // and every zoom control is off.
                        loadWithOverviewMode = true
                        useWideViewPort = true
                        setSupportZoom(false)
                        builtInZoomControls = false
                        displayZoomControls = false
                        // No http resources inside an https payment page.
                        mixedContentMode =
                            android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    }
                }

                outerLayout.addView(barLayout)
                outerLayout.addView(webView)

                // A full-screen themed Dialog with a white window background, stretched to match
                // the parent in both directions.
                val payDialog = android.app.Dialog(
                    activity,
                    android.R.style.Theme_Black_NoTitleBar_Fullscreen
                ).apply {
                    setContentView(outerLayout)
                    setCancelable(true)
                    window?.apply {
                        setLayout(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        setBackgroundDrawableResource(android.R.color.white)
                    }
                }

                val customWebViewClient = PageWebViewClient(activity, 1)
                webView.webViewClient = customWebViewClient
                // The bar's first child, the title TextView, is handed to TitleChromeClient.
                webView.webChromeClient = TitleChromeClient(barLayout.getChildAt(0) as android.widget.TextView)

                // One dismisser serves both exits, so the done button and a dialog cancel go
                // through the same WebViewDismisser.
                val webViewDismisser = WebViewDismisser(webView, payDialog, activity)

                barLayout.getChildAt(1)?.setOnClickListener { webViewDismisser.dismiss() }
                payDialog.setOnCancelListener(DismissOnCancelListener(webViewDismisser))

                payDialog.show()
                // The URL is payurl or, failing that, urlscheme, as chosen above, and it loads
                // only after the dialog is showing.
                webView.loadUrl(payUrl)
            }
        }
    }
}
