/*
 * Collects dialog settings in plain properties and writes them to the AlertDialog.Builder only in
 * build. Buttons go to that builder at once. Title and message can be set as text or as resource
 * ids, and the id setters resolve the text immediately. The short-form members forward to the long
 * forms.
 */
package alert

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * Fills an alert dialog (title, message, custom view, buttons); DialogUtils.showDialog shows it.
 * A button closes the dialog, then runs its action.
 */
class AlertBuilder(val context: Context, themeRes: Int = 0) {
    /** The dialog's own builder, for what this one does not cover (a neutral button...). */
    val dialogBuilder = AlertDialog.Builder(context, themeRes)

    var title: CharSequence? = null
    var message: CharSequence? = null
    var customView: View? = null
    var isCancelable = true

    /** The short form some callers use; same as [isCancelable]. */
    @set:JvmName("setCancelableShort")
    var cancelable: Boolean by this::isCancelable
    var onDismiss: DialogInterface.OnDismissListener? = null

    /**
     * Setting titleRes overwrites any earlier title, and a later title assignment overwrites the
     * resource text in turn, since build reads only title.
     */
    var titleRes: Int = 0
        set(value) {
            field = value
            title = context.getText(value)
        }

    var messageRes: Int = 0
        set(value) {
            field = value
            message = context.getText(value)
        }

    fun setPositiveButton(textRes: Int, onClick: ((DialogInterface) -> Any?)?) {
        // The button index is dropped: the action gets only the dialog, and with a null action the
        // button just closes the dialog.
        dialogBuilder.setPositiveButton(textRes) { dialog, _ -> onClick?.invoke(dialog) }
    }

    fun setNegativeButton(textRes: Int, onClick: ((DialogInterface) -> Any?)? = null) {
        dialogBuilder.setNegativeButton(textRes) { dialog, _ -> onClick?.invoke(dialog) }
    }

    /** The short form some callers use; same as [setPositiveButton]. */
    fun positiveButton(textRes: Int, onClick: ((DialogInterface) -> Any?)?) = setPositiveButton(textRes, onClick)

    /** The short form some callers use; same as [setNegativeButton]. */
    fun negativeButton(textRes: Int, onClick: ((DialogInterface) -> Any?)? = null) = setNegativeButton(textRes, onClick)

    fun build(): AlertDialog {
        title?.let { dialogBuilder.setTitle(it) }
        message?.let { dialogBuilder.setMessage(it) }
        customView?.let { dialogBuilder.setView(it) }
        dialogBuilder.setCancelable(isCancelable)
        onDismiss?.let { dialogBuilder.setOnDismissListener(it) }
        return dialogBuilder.create()
    }
}
