/*
 * Shows a one-button alert about scoped-storage downloads, using a stock title when none is given.
 * The caller's onClose runs on any dismissal, whether from the button or otherwise.
 */
package dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.code.app.R

/**
 * Tells the user once that downloads now live in a folder the app was given access to (Android's
 * scoped storage), and what that means for the files listed.
 */
object StorageNoticeDialog {
    @JvmStatic
    fun show(activity: Activity, title: CharSequence?, onClose: () -> Unit) {
        // A finishing activity gets no dialog, so onClose is never called in that case.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(title ?: activity.getString(R.string.storage_notice_title))
            .setMessage(R.string.storage_notice_message)
            .setPositiveButton(R.string.label_ok, null)
            .setOnDismissListener { onClose() }
            .show()
    }
}
