/*
 * Shows a full-screen WebView with JavaScript on, loading the URL built by portalUrl(). Links
 * whose URL contains any marker from the "newtab" extra open outside the app, and every other link
 * stays in the WebView. Subclasses change only the starting URL.
 */
package com.midazo.fafa789

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

open class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // For example, "/deposit##/livechat" gives ["/deposit", "/livechat"]. If the extra is
        // missing, the list is empty and no link leaves the WebView.
        val newtab = intent.getStringExtra("newtab").orEmpty().split("##").filter { it.isNotEmpty() }
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false lets the WebView load the URL itself.
                if (newtab.none { url.contains(it) }) return false
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }
        }
        setContentView(webView)
        webView.loadUrl(portalUrl())
    }

    open fun portalUrl(): String = intent.getStringExtra("httpUri") + "?keys=" + intent.getStringExtra("keys")
}
