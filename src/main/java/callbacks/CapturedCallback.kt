/*
 * Turns one captured value into a one-argument callback that dispatches on kind and always returns
 * Unit.
 */
package callbacks

import android.content.Context
import android.view.View
import com.code.app.sheetview.SheetView
import ui.ToastUtils

/**
 * A callback holding one [value]: kind 3 puts the view [value] into the sheet it gets, kind 4
 * shows the error [value]'s message in the context it gets.
 */
class CapturedCallback(private val value: Any?, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        // Any kind other than 3 takes the toast branch; a null message shows an empty toast.
        if (kind == 3) {
            (arg as SheetView).contentContainer.addView(value as View)
        } else {
            ToastUtils.show(arg as Context, (value as Throwable).message ?: "")
        }
        return Unit
    }
}
