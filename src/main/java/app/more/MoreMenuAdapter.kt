/*
 * Binds list rows by the class of each item: MoreMenuItem rows get title, description and icon,
 * ListInputItem rows get their value, and anything else goes to BaseListAdapter.convert. The
 * layout for each row comes from the MultiTypeDelegate set through layoutMap, and taps go to the
 * listener set through itemClickListener; both properties only rename fields of the base class, so
 * setting either here is the same as setting the base field.
 */
package app.more

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import base.BaseListAdapter
import base.BaseViewHolder
import base.BaseViewModel
import com.code.app.R
import com.code.app.view.custom.EmptyMessageView
import com.code.app.view.custom.RefreshLayout
import com.code.app.view.main.listinput.ListInputItem
import listener.OnItemClickListener
import recycler.MultiTypeDelegate

/**
 * List adapter of the More tab's menu rows (icon, title, description) and of the settings list
 * editor's rows (one value each). [extra] and [flags] are not used.
 */
class MoreMenuAdapter(
    recyclerView: RecyclerView,
    layoutRes: Int,
    viewModel: BaseViewModel<*, *, *>?,
    owner: LifecycleOwner?,
    refreshLayout: RefreshLayout?,
    emptyView: EmptyMessageView?,
    extra: Any?,
    flags: Int
) : BaseListAdapter(recyclerView, layoutRes, viewModel, owner, refreshLayout, emptyView) {

    /** The row types (BaseListAdapter.itemTypes). */
    var layoutMap: MultiTypeDelegate?
        get() = itemTypes
        set(value) { itemTypes = value }

    /** The row tap listener (BaseListAdapter.onItemClick). */
    var itemClickListener: OnItemClickListener?
        get() = onItemClick
        set(value) { onItemClick = value }

    /** Without the empty state no empty view is shown. */
    fun setEmptyStateEnabled(enabled: Boolean) {
        // Only clears the view: passing true later does not bring back an empty view already
        // removed.
        if (!enabled) emptyView = null
    }

    /**
     * Views are looked up with safe casts, so a layout lacking one of these ids simply leaves that
     * part unbound.
     */
    override fun convert(holder: BaseViewHolder, item: Any?) {
        val context = holder.itemView.context
        // A MoreMenuItem's text title wins over its titleRes; the resource string is used only
        // when title is null.
        when (item) {
            is MoreMenuItem -> {
                (holder.findView(R.id.more_item_title) as? TextView)?.text = item.title ?: context.getString(item.titleRes)
                (holder.findView(R.id.more_item_description) as? TextView)?.apply {
                    text = item.description
                    // GONE rather than INVISIBLE, so a row without a description takes no space
                    // for it; an empty string counts as none.
                    visibility = if (item.description.isNullOrEmpty()) View.GONE else View.VISIBLE
                }
                (holder.findView(R.id.more_item_icon) as? ImageView)?.setImageResource(item.iconRes)
            }
            is ListInputItem -> (holder.findView(R.id.list_input_value) as? TextView)?.text = item.value
            else -> super.convert(holder, item)
        }
    }
}
