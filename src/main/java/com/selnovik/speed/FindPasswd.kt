package com.selnovik.speed

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/**
 * Shows the page named by the "webSite" extra, such as the find-password page.
 */
class FindPasswd : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra("webSite").toString())
    }
}
