/*
 * Writes a clip with an optional confirmation toast, and reads a web link out of the current clip.
 */
package clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Patterns
import ui.ToastUtils

object ClipboardUtils {

    /** Puts [data] on the clipboard and toasts [messageRes]. */
    @JvmStatic
    fun copyToClipboard(manager: ClipboardManager, data: ClipData, context: Context?, messageRes: Int) {
        manager.setPrimaryClip(data)
        // A null context still copies the clip, only without the toast.
        if (context != null) ToastUtils.show(context, messageRes)
    }

    /** The dialogs' name for [copyToClipboard]. */
    @JvmStatic
    fun copy(manager: ClipboardManager, data: ClipData, context: Context?, messageRes: Int) =
        copyToClipboard(manager, data, context, messageRes)

    /** The first web link in the clipboard's text, or null. */
    @JvmStatic
    fun getClipboardUrl(context: Context): String? {
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager? ?: return null
        val clip = manager.primaryClip ?: return null
        if (clip.itemCount == 0) return null
        // Only the first clip item is read; coerceToText also turns uri or intent items into text.
        val text = clip.getItemAt(0).coerceToText(context)?.toString() ?: return null
        val matcher = Patterns.WEB_URL.matcher(text)
        // WEB_URL also matches bare host names, e.g. "see example.com now" gives "example.com".
        return if (matcher.find()) matcher.group() else null
    }
}
