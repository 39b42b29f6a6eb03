/*
 * The row tap, long-press and child-tap callbacks of BaseListAdapter. Each receives the adapter,
 * the tapped view and the row position.
 */
package listener

import android.view.View
import base.BaseListAdapter

/** Tap on a row of a [BaseListAdapter]. */
interface OnItemClickListener {
    fun onItemClick(adapter: BaseListAdapter, view: View, position: Int)
}

/** Long press on a row; true when the press was consumed. */
interface OnItemLongClickListener {
    /**
     * Returning true consumes the press.
     */
    fun onItemLongClick(adapter: BaseListAdapter, view: View, position: Int): Boolean
}

/** Tap on a child view (a button) of a row. */
interface OnItemChildClickListener {
    fun onItemChildClick(adapter: BaseListAdapter, view: View, position: Int)
}
