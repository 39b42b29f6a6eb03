/*
 * Removes the tapped entry from a copy of the adapter's ListInputItem entries, resets the adapter
 * to that list and passes it to onChanged.
 */
package app.actions

import android.view.View
import base.BaseListAdapter
import com.code.app.view.main.listinput.ListInputItem
import listener.OnItemClickListener

/** Tap on an entry of the settings list editor: the entry is removed and [onChanged] gets the rest. */
class ItemClickAction(
    private val kind: Int,
    private val onChanged: (Any?) -> Any?,
    private val listAdapter: BaseListAdapter
) : OnItemClickListener {
    override fun onItemClick(adapter: BaseListAdapter, view: View, position: Int) {
        val items = listAdapter.data.filterIsInstance<ListInputItem>().toMutableList()
        // A position past the end of the filtered list is ignored rather than throwing.
        if (position !in items.indices) return
        items.removeAt(position)
        listAdapter.setNewData(items)
        onChanged(items)
    }
}
