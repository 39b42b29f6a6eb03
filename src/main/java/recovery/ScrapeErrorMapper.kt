/*
 * An RxJava Function, so it can run in a map step; each report string becomes results through a
 * new Gson instance per call.
 */
package recovery

import app.data.mapper.ContentMapper
import com.code.data.model.webview.WebViewResult
import com.google.gson.Gson
import io.reactivex.rxjava3.functions.Function

/** Reads one Instagram parser report; unreadable text fails as a parser error. */
class ScrapeErrorMapper : Function<String, List<WebViewResult>> {
    override fun apply(report: String): List<WebViewResult> = ContentMapper(Gson()).map(report)
}
