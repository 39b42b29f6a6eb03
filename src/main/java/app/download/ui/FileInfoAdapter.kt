/*
 * Holds the editable list of found files and binds each one to a DownloadItemHolder inflated
 * through data binding. Holders call remove when their row's remove button is tapped.
 */
package app.download.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.download.ui2.FileInfoBinding
import com.code.app.R
import com.code.app.downloader.model.FileInfo

/** The found files of the link-input sheet, one FileInfoBinding row each. */
class FileInfoAdapter : RecyclerView.Adapter<DownloadItemHolder>() {
    val items = ArrayList<FileInfo>()

    fun getItem(position: Int): FileInfo? = items.getOrNull(position)

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadItemHolder {
        val binding: FileInfoBinding =
            DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.item_file_info, parent, false)
        return DownloadItemHolder(binding, this)
    }

    override fun onBindViewHolder(holder: DownloadItemHolder, position: Int) {
        holder.bind(items[position])
    }

    companion object {
        /**
         * Registers the FileInfoBinding factory when the class first loads, before
         * onCreateViewHolder can inflate item_file_info.
         */
        init {
            DataBindingUtil.register(R.layout.item_file_info) { component, view -> FileInfoBinding(component, view) }
        }
    }

    fun remove(info: FileInfo) {
        // A file not in the list gives index -1 and nothing changes; otherwise only that row is
        // notified as removed.
        val index = items.indexOf(info)
        if (index >= 0) {
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }
}
