/*
 * Turns a link into a stream of media files for sites described by the remote app config.
 * fetchMedia picks the matching selector from SelectorConfig, builds a ContentParser from it with
 * parserOf, then hands link, selector and parser to one of the two ContentRepository scrape calls,
 * chosen by the session flags. No state is kept between calls: the config and the sign-in
 * preference are read again for each link.
 */
package app.instagram

import android.net.Uri
import app.ads.AppMediator
import app.data.scraping.ContentRepository
import app.data.scraping.UrlConverterMapType2
import app.data.scraping.WatchResourceListType2
import app.premium.SelectorConfig
import com.code.app.R
import com.code.data.scrapper.ContentParser
import com.code.data.utils.DataUtils
import com.code.domain.app.model.ContentSelector
import com.code.domain.app.model.MediaFile
import fetch.ServiceException
import io.reactivex.rxjava3.core.Flowable
import prefs.PreferencesProvider
import source.ContentSource

/**
 * The lookup of a site whose pages are scraped: the site's selector in the app config (by [site]
 * name, or by the link's domain when [site] is null) gives the parser, and [repository] scrapes
 * the page. A site that needs the signed-in session (rlgnInfo.rqLgnDtaWw), or any site while the
 * signed-in lookups are on (pref_use_sign_in), has the link loaded in the WebView itself, with its
 * cookies; any other gets the page downloaded first.
 */
class GenericRepository(private val site: String?, private val repository: ContentRepository) : ContentSource {

    override fun fetchMedia(input: String): Flowable<MediaFile> {
        // A link without a host yields an empty string instead of null; lowercasing makes matching
        // ignore the letter case of the link.
        val host = Uri.parse(input).host?.lowercase() ?: ""
        // The first matching selector wins, so config order matters when several could match.
        val selector = SelectorConfig.config.selectors.firstOrNull {
            // A fixed site name bypasses domain matching entirely; otherwise endsWith lets
            // subdomains match, e.g. host m.example.com matches domain example.com.
            if (site != null) it.name == site else it.domains.any { domain -> host.endsWith(domain) }
        } ?: return Flowable.error(ServiceException("No site config for $input"))
        // The parser is rebuilt on every call, decrypting the selector fields again each time.
        val parser = parserOf(selector)
        val context = repository.context
        // The sign-in switch counts as off when it was never set.
        val signedIn = PreferencesProvider.getDefault(context).getBoolean(context.getString(R.string.pref_key_use_sign_in), false)
        // The flag is compared with true, so a missing rlgnInfo or a null flag counts as not
        // needing a session; either condition alone picks scrapByRequest.
        return if (selector.rlgnInfo?.rqLgnDtaWw == true || signedIn) repository.scrapByRequest(input, selector, parser, false)
        else repository.scrapByWebView(input, selector, parser, false)
    }

    companion object {
        /** The site's parser, its scripts and lists decrypted from the selector. */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun parserOf(selector: ContentSelector): ContentParser = ContentParser().apply {
            // Each encrypted selector field goes through AppMediator.decryptAes with both trailing
            // arguments null.
            script = AppMediator.decryptAes(selector.parser, null, null)
            webviewScript = AppMediator.decryptAes(selector.ws, null, null)
            webViewScriptJson = AppMediator.decryptAes(selector.wsjn, null, null)
            // When deserializing gives null, the safe cast falls back to an empty list, so the
            // parser never holds a null watch list; the converter map below does the same with an
            // empty map.
            watchResources = DataUtils.deserialize(
                AppMediator.decryptAes(selector.wr, null, null), WatchResourceListType2().type
            ) as ArrayList<String>? ?: ArrayList()
            urlConverter = DataUtils.deserialize(
                AppMediator.decryptAes(selector.cv, null, null), UrlConverterMapType2().type
            ) as HashMap<String, String>? ?: HashMap()
            // The remaining settings are copied from the selector unchanged, without decryption.
            useUAPC = selector.useUAPC
            uapc = selector.uapc
            uamob = selector.uamob
            allowAds = selector.allowAds
            wsDelay = selector.wsDla
            wsjnDelay = selector.wsjnDla
            vidato = selector.vidato
            useWSPageEvent = selector.useWSPageEvent
            useWSJNPageEvent = selector.useWSJNPageEvent
            useWSJNPageEvents = selector.useWSJNPageEvents
        }
    }
}

/** The sites MainApplication and ComponentProvider name, each a scraped site of the config. */
typealias TwitterRepository = GenericRepository
typealias VizConfig = GenericRepository
typealias TwitchParserRepository = GenericRepository
typealias SettingRepository = GenericRepository
