/*
 * Any click on a view carrying this listener dismisses the sheet, whichever view was clicked.
 */
package common

import android.view.View
import com.code.app.sheetview.SheetView

/** Click listener of a sheet's own controls; kind 6 is the close button, which dismisses the sheet. */
class ViewActionListener(val sheet: SheetView, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        sheet.dismiss()
    }
}
