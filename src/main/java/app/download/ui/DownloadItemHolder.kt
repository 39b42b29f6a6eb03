/*
 * Binds one FileInfo row and writes the user's edits straight into that object. The listeners are
 * set once in init and act on whichever file bind last stored in info, so they do nothing before
 * the first bind.
 */
package app.download.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.download.ui2.FileInfoBinding
import com.code.app.R
import com.code.app.downloader.model.FileInfo

/**
 * One found file in the link-input sheet. The binding shows the file; the row's edits (selection,
 * name, quality, removal) are written back to it.
 */
class DownloadItemHolder(val binding: FileInfoBinding, private val adapter: FileInfoAdapter) :
    RecyclerView.ViewHolder(binding.root) {

    /** Set once this row's direct link was copied. */
    var linkCopied = false
    private var info: FileInfo? = null
    private val errorText: TextView = itemView.findViewById(R.id.tvFileError)
    private val copyLinkButton: View = itemView.findViewById(R.id.btnCopyLink)

    init {
        binding.selectCheckBox.setOnCheckedChangeListener { _, checked -> info?.isSelected = checked }
        binding.nameField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val file = info ?: return
                val name = s?.toString() ?: return
                // Skipping an unchanged name keeps text set by the binding from rewriting the
                // file.
                if (name == file.fileName) return
                file.fileName = name
                // The title drops only the last extension: "clip.final.mp4" gives "clip.final",
                // and a name with no dot is used whole.
                file.title = if (name.contains('.')) name.substringBeforeLast('.') else name
            }
        })
        binding.qualitySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner position is stored as the quality index.
                info?.selectedQuality = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        binding.removeButton.setOnClickListener { info?.let(adapter::remove) }
    }

    fun bind(file: FileInfo) {
        info = file
        // Reset on every bind, since a recycled holder may have copied another row's link.
        linkCopied = false
        binding.setVariable(0, file)
        binding.executePendingBindings()
        // Error and hint go on separate lines; with both null the text is empty and the view is
        // hidden.
        val message = listOfNotNull(file.errorMessage, file.errorHint).joinToString("\n")
        errorText.text = message
        errorText.visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
        // Set on every bind because the listener captures this file.
        copyLinkButton.setOnClickListener(DownloadActionListener(this, itemView, file, 0))
    }
}
