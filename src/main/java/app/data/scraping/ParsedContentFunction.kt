/*
 * A map step for (JSON, page URL) pairs such as WebViewScrapSource emits. The repository's mapper
 * parses the JSON. Each result's URL and its direct children's URLs are then rewritten in place,
 * and the same list is returned.
 */
package app.data.scraping

import com.code.data.model.webview.WebViewResult
import com.code.data.scrapper.ContentParser
import io.reactivex.rxjava3.functions.Function
import java.net.URL

/**
 * Reads one parser report (JSON, page URL) into its results. Each media URL goes through the
 * parser's URL converters and is resolved against the page URL when it is relative.
 */
class ParsedContentFunction(
    private val repository: ContentRepository,
    private val parser: ContentParser,
) : Function<Pair<String, String>, List<WebViewResult>> {
    override fun apply(report: Pair<String, String>): List<WebViewResult> {
        val results = repository.mapper.map(report.first)
        for (result in results) {
            // Converters run before resolution, so a converter may return a relative path. Only
            // direct children are rewritten, and their own children keep their URLs. A null URL
            // stays null.
            result.url = result.url?.let { absolute(repository.applyUrlConverters(it, parser), report.second) }
            result.children.forEach { child ->
                child.url = child.url?.let { absolute(repository.applyUrlConverters(it, parser), report.second) }
            }
        }
        return results
    }

    /**
     * Example: a page URL ending in /v/p.html with x.mp4 gives the same site's /v/x.mp4. An
     * absolute media URL is kept. If either URL cannot be parsed, the converted URL is returned as
     * it is.
     */
    private fun absolute(url: String, pageUrl: String): String =
        runCatching { URL(URL(pageUrl), url).toString() }.getOrDefault(url)
}
