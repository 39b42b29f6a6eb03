/*
 * Index lookup bounded both by an explicit last index and by the list size.
 */
package util

object ListUtils {

    /** The element at [index] while it is not past [last], else null. */
    @JvmStatic
    fun <T> getOrNull(list: List<T>, index: Int, last: Int): T? = if (index <= last) list.getOrNull(index) else null
}
