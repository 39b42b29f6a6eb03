/*
 * A plain holder with no logic: each field is copied in from the site's selector, and until then
 * it holds the default written here.
 */
package com.code.data.scrapper

/**
 * How one site is scraped: the parser scripts run in the page, the user agent, the resources to
 * watch, the URL rewrites and the files the WebView must not load. Built from the site's
 * ContentSelector in the remote config.
 */
class ContentParser {
    var script: String = ""
    var webviewScript: String = ""
    var webViewScriptJson: String? = null
    var useUAPC: Boolean = false
    var uapc: String? = null
    var uamob: String? = null
    /**
     * Nullable, so an unset value stays apart from false.
     */
    var vidato: Boolean? = null
    var allowAds: Boolean = false
    var useWSPageEvent: Boolean = false
    var useWSJNPageEvent: Boolean = false
    var useWSJNPageEvents: String? = null
    var wsDelay: Long? = null
    var wsjnDelay: Long? = null
    var blacklistFiles: List<String> = ArrayList()
    var blacklistJsonFiles: List<String> = ArrayList()
    var watchResources: ArrayList<String> = ArrayList()
    var urlConverter: Map<String, String> = HashMap()
}
