/*
 * Click handler whose behaviour is fixed by the mode given at construction: mode 0 shows a
 * non-cancelable sheet built from the hint_saf_expired and saf_old_folder_info texts, and every
 * other mode shows a dialog through DialogHelper with a themed context. No state is kept between
 * clicks, so each click builds a fresh sheet or dialog.
 */
package com.code.app.safhelper

import android.view.ContextThemeWrapper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.e_2
import com.code.app.R
import com.code.app.sheetview.SheetView
import dialog.DialogHelper
import app.download.DownloadQueryFunction

/**
 * Only 0 is matched explicitly; any other value, negative included, takes the dialog branch.
 */
class SheetClickListener(val activity: FragmentActivity, val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when(mode) {
            0 -> {
                val sheet = e_2.g(activity)
                sheet.setTitle(R.string.saf_info)
                // Neither back-cancel nor a touch outside closes the sheet, leaving the close
                // button added below as the way out.
                sheet.cancelable = false
                sheet.cancelOnTouchOutside = false
                // Each section follows the same order of heading, text, then icon; there are five
                // sections, the last about the old folder.
                sheet.addHeading(R.string.hint_saf_expired_title)
                sheet.addText(R.string.hint_saf_expired_description, null)
                sheet.addImage(R.drawable.ic_visibility_24dp)
                sheet.addHeading(R.string.hint_saf_expired_title_2)
                sheet.addText(R.string.hint_saf_expired_description_2, null)
                sheet.addImage(R.drawable.ic_edit_off_24dp)
                sheet.addHeading(R.string.hint_saf_expired_title_3)
                sheet.addText(R.string.hint_saf_expired_description_3, null)
                sheet.addImage(R.drawable.ic_replay_24dp)
                sheet.addHeading(R.string.hint_saf_expired_title_4)
                sheet.addText(R.string.hint_saf_expired_description_4, null)
                sheet.addImage(R.drawable.ic_siren_alert_24dp)
                sheet.addHeading(R.string.saf_old_folder_info)
                sheet.addText(R.string.saf_old_folder_info_2, null)
                sheet.addImage(R.drawable.ic_warning_24dp)
                // Equal 16f spaces pad the close button above and below.
                sheet.addSpace(16f)
                sheet.addButton(R.string.action_close, null, null)
                sheet.addSpace(16f)
                sheet.show(null)
            }

            else -> {
                // Wrapping the activity applies DialogTheme to the dialog without changing the
                // activity's own theme.
                val themedContext = ContextThemeWrapper(activity, R.style.DialogTheme)
                DialogHelper.show(themedContext, null, DownloadQueryFunction(15))
            }
        }
    }

}
