/*
 * Fills in a missing page URL. A pair whose URL is empty gets the constructor's url, for example
 * (item, "") becomes (item, url). Any other pair passes through as the same object.
 */
package app.data.scraping

import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.functions.Function

/** Pairs an item with the URL it was found at; an item paired with no URL gets [url]. */
class UrlResultFunction(private val url: String) : Function<Pair<Any, String>, Pair<Any, String>> {
    override fun apply(pair: Pair<Any, String>): Pair<Any, String> =
        if (pair.second.isEmpty()) Pair(pair.first, url) else pair

    companion object {
        @JvmField
        val DEFAULT = BiFunction<Any, String, Pair<Any, String>> { item, url -> Pair(item, url) }
    }
}
