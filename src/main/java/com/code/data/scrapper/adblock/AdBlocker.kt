/*
 * init fills a synchronized host set on a background thread while isAd reads it, so lookups made
 * before loading ends see only the hosts read so far.
 */
package com.code.data.scrapper.adblock

import android.content.Context
import android.webkit.WebResourceResponse
import com.code.app.R
import java.io.ByteArrayInputStream
import java.util.Collections

/**
 * The ad hosts the scraper WebView must not load (res/raw/adblock_hosts, one host a line, read
 * once at app start). A host matches when it or one of its parent domains is listed.
 */
object AdBlocker {
    private val hosts: MutableSet<String> = Collections.synchronizedSet(HashSet())

    @JvmStatic
    fun init(context: Context) {
        Thread {
            // Lines are trimmed, blank lines and lines starting with # are skipped, and a repeated
            // host is stored once.
            context.resources.openRawResource(R.raw.adblock_hosts).bufferedReader().useLines { lines ->
                lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { hosts.add(it) }
            }
        }.start()
    }

    @JvmStatic
    fun isAd(host: String?): Boolean {
        var name = host ?: return false
        while (true) {
            if (hosts.contains(name)) return true
            val dot = name.indexOf('.')
            if (dot < 0) return false
            // Drops the first label and tries again: for a.ads.example.com the loop checks
            // a.ads.example.com, ads.example.com, example.com and then com, and returns false once
            // no dot is left.
            name = name.substring(dot + 1)
        }
    }

    /** An empty answer given to the WebView in place of a blocked resource. */
    @JvmStatic
    fun createEmptyResource(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
}
