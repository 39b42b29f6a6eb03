package loading

import androidx.fragment.app.FragmentActivity
import dialog.DialogUtils

/** Shows the loading dialog: DialogUtils' message dialog with an animation and a cancel button. */
fun FragmentActivity.showLoadingDialog(
    animationRes: Int,
    message: CharSequence?,
    loop: Boolean,
    cancelText: CharSequence?,
    dismissible: Boolean,
    onCancel: (() -> Any?)?
) = DialogUtils.showMessageDialog(this, animationRes, message, loop, cancelText, dismissible, onCancel)
