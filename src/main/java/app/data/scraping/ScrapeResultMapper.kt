/*
 * An Rx Action holding one scrapper; each run() calls cancel on it.
 */
package app.data.scraping

import com.code.data.scrapper.webview.WebViewScrapper
import io.reactivex.rxjava3.functions.Action

/** Cancels the Instagram scrapper once its stream ends. */
class ScrapeResultMapper(private val scrapper: WebViewScrapper) : Action {
    override fun run() {
        scrapper.cancel()
    }
}
