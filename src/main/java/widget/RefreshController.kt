/*
 * Single-method interface that lets callers switch a view's pull-to-refresh gesture on or off.
 */
package widget

/** A pull-to-refresh view whose gesture can be turned off, e.g. during a multi-selection. */
interface RefreshController {
    fun setAllowRefresh(allow: Boolean)
}
