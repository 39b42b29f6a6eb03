/*
 * Forwards the click to action with the dialog; the index of the pressed button is not passed on.
 */
package alert

import android.content.DialogInterface

/** A dialog button that runs [action] with the dialog (kind 1: then the dialog closes as usual). */
class DialogClickListener(private val kind: Int, private val action: (DialogInterface) -> Any?) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        action(dialog)
    }
}
