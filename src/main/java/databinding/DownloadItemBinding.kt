/*
 * setVariable stores the item and marks the binding dirty, and invalidateAll asks for a rebind.
 * executeBindings then pushes the item's state, progress, speed and ETA into the row view.
 */
package databinding

import android.view.View
import androidx.databinding.DataBindingComponent
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.code.app.R
import com.code.app.view.download.DownloadItem
import com.code.app.view.download.DownloadItemView

/** Binding of layout/download_item: one download row shown on its own (the item sheet's header). */
class DownloadItemBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    private val itemView: DownloadItemView = root.findViewById(R.id.download_item_view)
    private var item: DownloadItem? = null
    /**
     * Starts true, so the first rebind runs even before an item is set.
     */
    private var dirty = true

    override fun invalidateAll() {
        dirty = true
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean = dirty

    /** Variable 1 is the download item. */
    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        if (variableId != 1) return false
        // Null is accepted; a value of any other type throws ClassCastException.
        item = variable as DownloadItem?
        invalidateAll()
        return true
    }

    override fun executeBindings() {
        // Cleared first, so a null item ends the pending pass and the view keeps whatever it
        // showed before.
        dirty = false
        val current = item ?: return
        itemView.setDownloadState(current)
        itemView.setProgress(current)
        itemView.setSpeed(current)
        itemView.setETA(current)
    }

    companion object {
        @JvmStatic
        fun register() = DataBindingUtil.register(R.layout.download_item) { component, view -> DownloadItemBinding(component, view) }
    }
}
