/*
 * A reactive mapping step that leaves a report's first element untouched and replaces its second
 * with a converted URL.
 */
package app.functions

import app.data.scraping.ContentRepository
import com.code.data.scrapper.ContentParser
import io.reactivex.rxjava3.functions.Function

/**
 * Gives a parser report the page URL it came from, rewritten by the parser's URL converters; a
 * report without one gets the looked-up URL.
 */
class UrlConvertFunction(
    private val parser: ContentParser,
    private val repository: ContentRepository,
    private val url: String,
) : Function<Pair<String, String>, Pair<String, String>> {
    /**
     * An empty page URL falls back to the looked-up url before conversion, so the converters
     * always get a URL to rewrite.
     */
    override fun apply(report: Pair<String, String>): Pair<String, String> =
        Pair(report.first, repository.applyUrlConverters(report.second.ifEmpty { url }, parser))
}
