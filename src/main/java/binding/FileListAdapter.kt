/*
 * A SimpleAdapter for the quality spinner that highlights the row at selected in the drop-down.
 */
package binding

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.SimpleAdapter
import com.code.app.R

/** The quality choices of a found file, for its spinner; the chosen one is marked in the list. */
class FileListAdapter(
    data: List<Map<String, String?>>,
    from: Array<String>,
    to: IntArray,
    private val selected: Int,
    context: Context,
) : SimpleAdapter(context, data, R.layout.item_quality, from, to) {
    /**
     * isActivated is set on every row, false included, because a recycled convertView keeps its
     * last state.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View =
        super.getDropDownView(position, convertView, parent).also { it.isActivated = position == selected }
}
