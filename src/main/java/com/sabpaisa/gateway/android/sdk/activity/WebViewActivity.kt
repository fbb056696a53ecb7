/*
 * Bank page screen. It loads the given URL with JavaScript and DOM storage on, and checks each
 * navigation against the merchant's callback URL. The first URL that starts with the callback URL
 * stops the page and goes to PaymentHelper.handleResponse. onPaymentFailed and onPaymentSucceeded
 * are the two exits this class offers.
 */
package com.sabpaisa.gateway.android.sdk.activity

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.R
import app.payment2.PaymentHelper
import com.sabpaisa.gateway.android.sdk.SabPaisaGateway
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel

/** The bank page; reaching the merchant's callback URL ends the payment through PaymentHelper.handleResponse. */
class WebViewActivity : SabPaisaActivity() {
    /** The gateway's response. */
    var response: TransactionResponsesModel? = null
    /**
     * Both shouldOverrideUrlLoading and onPageStarted can see the same callback URL, so this flag
     * makes handleResponse run once.
     */
    private var ended = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Returning true cancels the navigation. onPageStarted catches loads that never pass
            // through this method, such as the first loadUrl.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = reached(view, request.url.toString())

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                reached(view, url)
            }

            override fun onPageFinished(view: WebView, url: String) = hideProgress()
        }
        showProgress()
        webView.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    private fun reached(view: WebView, url: String): Boolean {
        val callbackUrl = SabPaisaGateway.getCallbackUrl()
        // This is a prefix match, so the callback URL followed by a query string still matches. An
        // empty callback URL never matches.
        if (ended || callbackUrl.isEmpty() || !url.startsWith(callbackUrl)) return false
        ended = true
        view.stopLoading()
        PaymentHelper.handleResponse(url, this)
        return true
    }

    /** Failed payment: the failure screen. */
    fun onPaymentFailed() = showFailureScreen(this, details, null)

    /** Successful payment: back to the merchant with 902 and the response. */
    fun onPaymentSucceeded() = finishWithResult(this, 902, null, response)

    companion object {
        const val EXTRA_URL = "url"
    }
}
