/*
 * Every request the WebView makes passes through shouldInterceptRequest, which checks the
 * request's host against AdBlocker. A subclass allows ads by overriding isAllowAds.
 */
package com.code.data.scrapper.adblock

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/** A WebViewClient that answers requests to ad hosts with an empty resource unless ads are allowed. */
open class AdBlockWebViewClient : WebViewClient() {
    open fun isAllowAds(): Boolean = false

    /**
     * Returning the base answer lets the WebView load the request normally.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        if (!isAllowAds() && AdBlocker.isAd(request.url.host)) AdBlocker.createEmptyResource()
        else super.shouldInterceptRequest(view, request)
}
