/*
 * Subclasses map items to types. addItemType registers a layout per type, a repeated type replaces
 * its old layout, and an unknown type gives 0.
 */
package recycler

import android.util.SparseIntArray

/** Gives each list item a view type and each view type the layout its rows are inflated from. */
abstract class MultiTypeDelegate {
    private val layouts = SparseIntArray()

    fun addItemType(type: Int, layoutRes: Int) {
        layouts.put(type, layoutRes)
    }

    fun getLayoutId(type: Int): Int = layouts.get(type, 0)

    abstract fun getItemType(item: Any?): Int
}
