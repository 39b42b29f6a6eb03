/*
 * Turns parser report text into WebViewResult objects with Gson, and converts every parse or
 * mapping failure into ParserException.
 */
package app.data.mapper

import com.code.data.model.webview.WebViewResult
import com.google.gson.Gson
import com.google.gson.JsonParser
import parse.ParserException

/**
 * Reads what a parser script reports: a JSON array of results, or a single result object.
 * Text that is not such JSON fails with [ParserException].
 */
class ContentMapper(private val gson: Gson) {
    fun map(json: String): List<WebViewResult> {
        return try {
            val element = JsonParser.parseString(json)
            // JsonParser accepts lone primitives. Text such as 42 or a bare word parses as a
            // primitive and takes the else branch.
            when {
                // An empty array gives an empty list, not an error.
                element.isJsonArray -> element.asJsonArray.map { gson.fromJson(it, WebViewResult::class.java) }
                element.isJsonObject -> listOf(gson.fromJson(element, WebViewResult::class.java))
                else -> throw ParserException("Unexpected parser result: $json")
            }
        } catch (e: RuntimeException) {
            // Gson's syntax and mapping errors are RuntimeExceptions, so they leave as
            // ParserException with the original as cause. An error with no message gets a fixed
            // one.
            throw ParserException(e.message ?: "Could not read parser result", e)
        }
    }
}
