/*
 * Shows the About screen. onCreate reads the rate, privacy and terms URLs from resources and gives
 * each menu entry an AboutClickListener with its own index from 0 to 3. showWebDialog opens a page
 * in a WebView inside a dialog, with a spinner over it.
 */
package com.selveto.app.ui

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.selveto.app.R

class AboutActivity : AppCompatActivity() {

    /**
     * These are lateinit and set in onCreate, before any listener can read them.
     */
    lateinit var rateUrl: String
    lateinit var privacyUrl: String
    lateinit var termsUrl: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        rateUrl = getString(R.string.about_rate_url)
        privacyUrl = getString(R.string.about_privacy_url)
        termsUrl = getString(R.string.about_terms_url)
        findViewById<TextView>(R.id.btnBack).setOnClickListener(AboutClickListener(this, 0))
        findViewById<TextView>(R.id.menuRate).setOnClickListener(AboutClickListener(this, 1))
        findViewById<TextView>(R.id.menuPrivacy).setOnClickListener(AboutClickListener(this, 2))
        findViewById<TextView>(R.id.menuTerms).setOnClickListener(AboutClickListener(this, 3))
    }

    fun showWebDialog(url: String, title: String) {
        val progress = ProgressBar(this)
        val webView = WebView(this)
        // PageWebViewClient is given the spinner, so it can drive the spinner while the page
        // loads.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = PageWebViewClient(progress, 0)
        val container = FrameLayout(this)
        // The WebView takes 60% of the screen height. For example, a 2000-pixel-high display gives
        // 1200 pixels.
        container.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (resources.displayMetrics.heightPixels * 0.6).toInt()))
        container.addView(progress, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // The positive button and the dismiss listener both receive the WebView.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(container)
            .setPositiveButton("\u5173\u95ed", ButtonClickListener(0, webView))
            .setOnDismissListener(WebViewDismissListener(webView))
            .showDialog()
        // The page loads only after the dialog is shown.
        webView.loadUrl(url)
    }
}
