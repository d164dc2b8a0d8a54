/*
 * Shows the help page: a WebView with JavaScript on loads the URL from the help_url string, and
 * PageWebViewClient receives the screen's progress bar.
 */
package com.selveto.app.ui

import android.os.Bundle
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.selveto.app.R

class HelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        val webView = findViewById<WebView>(R.id.webHelp)
        webView.settings.javaScriptEnabled = true
        // The client gets the progress bar, so it can drive it while the page loads.
        webView.webViewClient = PageWebViewClient(findViewById<ProgressBar>(R.id.progressHelp), 0)
        webView.loadUrl(getString(R.string.help_url))
    }
}
