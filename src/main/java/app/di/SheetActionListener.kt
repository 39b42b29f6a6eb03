/*
 * Routes a link to the SiteDownloader that handles it and starts its lookup. The trimmed link's
 * host is checked against the selector config's domains, then against the registered names, and
 * the direct-link lookup takes anything left.
 */
package app.di

import android.content.Context
import android.net.Uri
import app.premium.SelectorConfig
import app.sites.SiteDownloader
import com.code.domain.app.model.MediaFile
import io.reactivex.rxjava3.core.Flowable

/**
 * The site registry: one lookup per site of `downloader_sites` (filled by ComponentProvider),
 * keyed by the site's name. A link goes to the site whose config domains hold its host (pin.it ->
 * "pinterest"), else to the site whose name its host holds (instagram.com -> "instagram"); any
 * other link is looked up as a direct media link.
 */
class SheetActionListener(val context: Context, private val directLink: DownloadItem) {
    val downloaders: MutableMap<String, SiteDownloader> = LinkedHashMap()

    fun downloaderFor(url: String): SiteDownloader {
        // A link without a scheme, such as "example.com/v", parses with no host and goes straight
        // to the direct lookup.
        val host = Uri.parse(url.trim()).host?.lowercase() ?: return directLink
        // Domains match exactly or by dot suffix, so "m.pin.it" matches "pin.it" but "notpin.it"
        // does not. Empty names are skipped because every host contains "".
        val site = SelectorConfig.config.selectors
            .firstOrNull { selector -> selector.domains.any { host == it || host.endsWith(".$it") } }?.name
            ?: downloaders.keys.firstOrNull { it.isNotEmpty() && host.contains(it) }
        return site?.let { downloaders[it] } ?: directLink
    }

    /** The media behind [url], from the lookup of its site. */
    fun lookup(url: String): Flowable<MediaFile> = downloaderFor(url).lookup(url.trim())
}
