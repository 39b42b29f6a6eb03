/*
 * Handles clicks for two kinds of views, chosen by the type number. Type 0 copies a file's direct
 * link to the clipboard and marks the item holder. Any other type reads the entered URL and hands
 * it to the controller. The three Any arguments are cast according to type, so callers must pass
 * matching objects or the casts throw ClassCastException.
 */
package app.download.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast
import clipboard.ClipboardUtils
import com.code.app.R
import com.code.app.downloader.model.FileInfo
import com.code.app.view.download.DownloadInputController
import com.code.app.view.download.DownloadInputView
import input.DownloadInputHolder
import kotlin.jvm.internal.Ref
import messages.ToastUtils

class DownloadActionListener(
    val target: Any,
    val arg1: Any,
    val arg2: Any,
    val type: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Type 0 copies the item's direct link; any other type handles the entered download URL
        when (type) {
            0 -> {
                val holder = target as DownloadItemHolder
                val parent = arg1 as View
                val it = arg2 as FileInfo
                val mContext = parent.context
                // For a group, the link comes from the file at selectedIndex. A null file list or
                // an out-of-range index gives null, which leads to the empty-clipboard message.
                val link: String? = if (!it.isGroup()) {
                    it.directLink
                } else {
                    it.files?.let { all ->
                        all.getOrNull(it.selectedIndex)?.directLink
                    }
                }
                if (link.isNullOrEmpty()) {
                    ToastUtils.showMessage(mContext, R.string.error_clipboard_empty)
                } else {
                    val mClipboardManager = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("Direct Link", link)
                    ClipboardUtils.copyToClipboard(mClipboardManager, clip, mContext, R.string.toast_clipboard_copy)
                    // This flag is set only after a non-empty link was passed to the clipboard
                    // helper.
                    holder.linkCopied = true
                }
            }
            else -> {
                val mUrlHolder = target as DownloadInputHolder
                val mUrl = arg1 as Ref.ObjectRef<String>
                val controller = arg2 as DownloadInputController
                // The text is trimmed, so input made only of spaces counts as empty.
                var url: String? = (mUrlHolder.view as DownloadInputView).etDownloadURL.text.toString().trim()
                // Fall back to the previously known URL when the input is empty
                if (url != null && url.length == 0) {
                    // The fallback value may itself be null, and then neither branch below runs.
                    url = mUrl.element
                }
                if (controller.isSupportedUrl(url)) {
                    controller.showUnsupportedUrl(url)
                } else if (url != null && url.isNotEmpty()) {
                    // Clears the shown file list before fetching. This step is skipped when
                    // inputView is null.
                    controller.inputView?.setFileList(arrayListOf())
                    controller.fetchUrlInfo(url)
                    Toast.makeText(controller.context, R.string.msg_detect_url, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
