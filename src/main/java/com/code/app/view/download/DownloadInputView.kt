package com.code.app.view.download

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.download.ui.FileInfoAdapter
import com.code.app.R
import com.code.app.downloader.model.FileInfo

/**
 * The link-input sheet: the link field with its reload button, the loading bar, the error text,
 * the "N files" label and the list of found files.
 */
class DownloadInputView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    lateinit var etDownloadURL: EditText
    lateinit var ibInfoReload: ImageButton
    lateinit var tvErrorMessage: TextView
    lateinit var tvFileInfo: TextView
    lateinit var fileListView: RecyclerView
    lateinit var btnDownload: Button
    val adapter = FileInfoAdapter()

    val fileCount: Int
        get() = adapter.itemCount

    override fun onFinishInflate() {
        super.onFinishInflate()
        etDownloadURL = findViewById(R.id.etDownloadURL)
        ibInfoReload = findViewById(R.id.ibInfoReload)
        tvErrorMessage = findViewById(R.id.tvErrorMessage)
        tvFileInfo = findViewById(R.id.tvFileInfo)
        fileListView = findViewById(R.id.rvFileList)
        btnDownload = findViewById(R.id.btnDownload)
        fileListView.layoutManager = LinearLayoutManager(context)
        fileListView.adapter = adapter
    }

    /** Replaces the listed files. */
    fun setFileList(files: ArrayList<FileInfo>) {
        adapter.items.clear()
        adapter.items.addAll(files)
        adapter.notifyDataSetChanged()
        tvFileInfo.text = context.getString(R.string.file_count, fileCount)
    }

    fun addFileInfo(info: FileInfo) {
        adapter.items.add(info)
        adapter.notifyItemInserted(adapter.items.size - 1)
    }
}
