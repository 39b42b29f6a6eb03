/*
 * Reads the scrapper from the shared ref only when run, so it cancels one created after
 * subscription and does nothing if none was made.
 */
package app.data.scraping

import com.code.data.scrapper.webview.WebViewScrapper
import io.reactivex.rxjava3.functions.Action
import kotlin.jvm.internal.Ref

/** Cancels the scrapper behind a lookup once its stream ends, so its WebView is destroyed. */
class ScrapperCleanup(private val scrapperRef: Ref.ObjectRef<WebViewScrapper>) : Action {
    override fun run() {
        scrapperRef.element?.cancel()
    }
}
