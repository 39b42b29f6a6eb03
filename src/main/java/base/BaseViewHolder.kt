/*
 * A row holder with a per-holder cache from id to view, so repeated findView calls skip
 * findViewById.
 */
package base

import android.util.SparseArray
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Row holder that caches the child views it has looked up. */
open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val views = SparseArray<View>()

    fun findView(id: Int): View? {
        views.get(id)?.let { return it }
        // Missing ids are not cached, so every lookup of an absent id searches again.
        val view = itemView.findViewById<View>(id) ?: return null
        views.put(id, view)
        return view
    }
}
