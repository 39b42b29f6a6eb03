/*
 * Creates bottom sheets and matches sites. m tries config.ins first, then the other selectors, and
 * returns the first whose non-empty domain occurs in the url, ignoring case; a null url gives
 * null.
 */
package com.bumptech.glide

import android.content.Context
import com.code.app.sheetview.SheetView
import com.code.domain.app.model.AppConfig
import com.code.domain.app.model.ContentSelector

/** The app's helpers for bottom sheets and site checks. */
object e_2 {

    /** A new bottom sheet. */
    @JvmStatic
    fun g(context: Context): SheetView = SheetView(context)

    /** The selector of the site [url] belongs to (a domain of the selector occurs in it), or null. */
    @JvmStatic
    fun m(context: Context, config: AppConfig, url: String?): ContentSelector? =
        if (url == null) null else (listOfNotNull(config.ins) + config.selectors).firstOrNull { selector ->
            selector.domains.any { it.isNotEmpty() && url.contains(it, ignoreCase = true) }
        }

    /** Whether [domain] is a twitch / pinterest / instagram / tiktok / facebook / twitter domain. */
    @JvmStatic fun isTwitch(domain: String, brand: String) = isSite(domain, "twitch")
    @JvmStatic fun isPinterest(domain: String, brand: String) = isSite(domain, "pinterest")
    @JvmStatic fun isInstagram(domain: String, brand: String) = isSite(domain, "instagram")
    @JvmStatic fun isTiktok(domain: String, brand: String) = isSite(domain, "tiktok")
    @JvmStatic fun isFacebook(domain: String, brand: String) = isSite(domain, "facebook")
    @JvmStatic fun isTwitter(domain: String, brand: String) = isSite(domain, "twitter")

    /**
     * A case-insensitive substring test on domain, so any domain containing the site name matches,
     * subdomains included.
     */
    private fun isSite(domain: String, site: String) = domain.contains(site, ignoreCase = true)
}
