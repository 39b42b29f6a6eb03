/*
 * Declares the ad row marker, the load-more footer state and the generic list adapter. The adapter
 * owns data. The view model pushes whole lists through reset into setNewData, scrolling to the
 * last row triggers loadMore and so fetch, and loadMoreEnd stops further paging. One NativeAdRow
 * object is spliced into data at AD_POSITION when ads, an AdAdapterHelper and a MultiTypeDelegate
 * are all set. onBindViewHolder hands that row to the helper instead of convert.
 */
package base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.AdAdapterHelper
import app.view.download.DownloadListObserver
import com.code.app.view.custom.EmptyMessageView
import com.code.app.view.custom.RefreshLayout
import listener.OnItemChildClickListener
import listener.OnItemClickListener
import listener.OnItemLongClickListener
import nativedisplay.NativeAdDisplay
import recycler.MultiTypeDelegate

/** A native ad row in a list. */
object NativeAdRow

/** Footer row state of the load-more view. */
class LoadMoreView {
    /** [STATUS_DEFAULT] idle, [STATUS_LOADING], [STATUS_FAIL] or [STATUS_END]. */
    var status = STATUS_DEFAULT

    /**
     * loadMore sets LOADING and loadMoreEnd sets END, after which loadMore returns early.
     */
    companion object {
        const val STATUS_DEFAULT = 1
        const val STATUS_LOADING = 2
        const val STATUS_FAIL = 3
        const val STATUS_END = 4
    }
}

/**
 * RecyclerView adapter over the list a [BaseViewModel] publishes in `reset`. It follows the view
 * model's refresh state on [refreshView] (pull-to-refresh calls `reload`), shows [emptyView] when
 * the list is empty, asks for more rows (`fetch`) when the end is reached, can mix native ad rows
 * in, and passes taps, long presses and child taps to its listeners. It is [recyclerView]'s adapter.
 */
open class BaseListAdapter(
    val recyclerView: RecyclerView,
    val layoutRes: Int,
    val viewModel: BaseViewModel<*, *, *>?,
    val owner: LifecycleOwner?,
    refreshLayout: RefreshLayout?,
    var emptyView: EmptyMessageView?,
) : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * The backing rows, which may include NativeAdRow, so indexes here are adapter positions.
     */
    val data: MutableList<Any?> = ArrayList()

    /** The same rows as [data], under the name some callers use. */
    val items: MutableList<Any?> get() = data

    /** The pull-to-refresh view; null when the list has none. */
    @JvmField
    var refreshController: RefreshLayout? = refreshLayout
    val refreshView: RefreshLayout? get() = refreshController

    var itemTypes: MultiTypeDelegate? = null
    var adHelper: AdAdapterHelper? = null
    /**
     * Only setAdsEnabled changes this value.
     */
    var adsEnabled = false
        private set

    var onItemClick: OnItemClickListener? = null
    var onItemLongClick: OnItemLongClickListener? = null
    var onItemChildClick: OnItemChildClickListener? = null

    /** Child views whose taps go to [onItemChildClick]. */
    val childClickIds = ArrayList<Int>()

    var loadMoreEnabled = true
    /**
     * True from loadMore until setNewData or loadMoreEnd, so a burst of scroll events calls fetch
     * only once.
     */
    var loading = false
    val loadMoreView = LoadMoreView()

    init {
        // A layout manager set by the caller is kept; the scroll listener below pages only with a
        // LinearLayoutManager or a subclass of it.
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val manager = rv.layoutManager as? LinearLayoutManager ?: return
                // Only downward scrolls page, once the last row is visible, e.g. with 20 rows when
                // position 19 shows.
                if (dy > 0 && manager.findLastVisibleItemPosition() >= itemCount - 1) loadMore()
            }
        })
        // Pull-to-refresh asks the view model to load again from the start.
        refreshLayout?.setOnRefreshListener { viewModel?.reload() }
        // Without both a view model and an owner, rows arrive only through direct setNewData
        // calls.
        if (viewModel != null && owner != null) {
            // A non-list value in reset shows as an empty list; LiveData delivers any list it
            // already holds once the owner is active.
            @Suppress("UNCHECKED_CAST")
            (viewModel.reset as androidx.lifecycle.LiveData<Any?>).observe(owner) { setNewData(it as? List<*>) }
            viewModel.refreshing.observe(owner, DownloadListObserver(this, 0))
            viewModel.loadMoreComplete.observe(owner, DownloadListObserver(this, 1))
            // Only true ends paging; false is ignored.
            viewModel.loadMoreEnd.observe(owner) { end -> if (end == true) loadMoreEnd() }
        }
        recyclerView.adapter = this
    }

    /** Replaces the rows; ad rows are put back in when ads are on. */
    open fun setNewData(list: List<*>?) {
        data.clear()
        if (list != null) data.addAll(list)
        // clear removed any ad row, so it is inserted again after the new rows.
        insertAdRow()
        // A new list ends any pending load-more, but the END status stays.
        loading = false
        notifyDataSetChanged()
        updateEmptyView()
    }

    open fun getItem(position: Int): Any? = data.getOrNull(position)

    override fun getItemCount(): Int = data.size

    /**
     * The footer count for callers; getItemCount does not include it.
     */
    fun loadMoreViewCount(): Int = if (loadMoreEnabled) 1 else 0

    /** Turns native ad rows on or off. */
    fun setAdsEnabled(enabled: Boolean) {
        adsEnabled = enabled
        adHelper?.enabled = enabled
        // Removing the NativeAdRow singleton drops the single ad row that insertAdRow allows.
        if (!enabled) data.remove(NativeAdRow) else insertAdRow()
        notifyDataSetChanged()
    }

    private fun insertAdRow() {
        // Needs at least AD_POSITION rows: with 3 rows the ad goes at index 3, the end, and with 2
        // rows no ad is added; the contains check keeps it to one.
        if (adsEnabled && adHelper != null && itemTypes != null && data.size >= AD_POSITION && !data.contains(NativeAdRow)) {
            data.add(AD_POSITION, NativeAdRow)
        }
    }

    private fun loadMore() {
        // These guards keep fetch to one call per pending page and skip lists that have no rows
        // yet.
        if (!loadMoreEnabled || loading || viewModel == null || data.isEmpty()) return
        if (loadMoreView.status == LoadMoreView.STATUS_END) return
        loading = true
        loadMoreView.status = LoadMoreView.STATUS_LOADING
        viewModel.fetch()
    }

    /** No more rows to load: the footer shows the end and paging stops. */
    fun loadMoreEnd() {
        loading = false
        // Nothing in this class resets END, so scrolling no longer calls fetch after this.
        loadMoreView.status = LoadMoreView.STATUS_END
    }

    fun updateEmptyView() {
        val empty = emptyView ?: return
        empty.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun getItemViewType(position: Int): Int =
        itemTypes?.getItemType(data.getOrNull(position)) ?: layoutRes // the raw row (a subclass may hide the ad row)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // The layout comes from the delegate by view type; a missing or 0 id falls back to
        // layoutRes, which is also the view type when there is no delegate.
        val layout = itemTypes?.getLayoutId(viewType)?.takeIf { it != 0 } ?: layoutRes
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        val holder = BaseViewHolder(view)
        // Positions are read at tap time, not bind time, so they stay right after inserts and
        // moves; NO_POSITION, e.g. a row being removed, ignores the tap.
        view.setOnClickListener { v ->
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onItemClick?.onItemClick(this, v, position)
        }
        view.setOnLongClickListener { v ->
            val position = holder.bindingAdapterPosition
            // The long press is consumed only when a listener exists and returns true.
            position != RecyclerView.NO_POSITION && onItemLongClick?.onItemLongClick(this, v, position) == true
        }
        // childClickIds is read when a holder is created, so ids added later reach only new
        // holders.
        for (id in childClickIds) {
            holder.findView(id)?.setOnClickListener { v ->
                val position = holder.bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) onItemChildClick?.onItemChildClick(this, v, position)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = data.getOrNull(position)
        // An identity check on the marker; an ad row whose view is not a NativeAdDisplay stays
        // unbound.
        if (item === NativeAdRow) {
            (holder.itemView as? NativeAdDisplay)?.let { adHelper?.bind(it) }
            return
        }
        convert(holder, item)
    }

    /** Binds one row; by default a TextView row shows the item's text. */
    open fun convert(holder: BaseViewHolder, item: Any?) {
        (holder.itemView as? TextView)?.text = item?.toString()
    }

    companion object {
        /** Index of the native ad row in a list that has at least this many rows. */
        const val AD_POSITION = 3
    }
}
