/*
 * Builds and shows the rate dialog when the config and the stored rating state allow it.
 */
package app.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.downloader.query.RateResultCallback
import com.code.app.R
import com.code.domain.app.model.AppConfig
import prefs.PreferencesProvider

/**
 * The rate prompt: rate opens the store (DialogClickHandler kind 0); the other button sends
 * feedback or, with review5 off, shares the app (RateDialogListener). It shows while the config
 * asks for ratings and this version is not rated yet.
 */
object RateDialog {
    @JvmStatic
    fun showIfDue(activity: FragmentActivity, config: AppConfig, onResult: RateResultCallback = RateResultCallback {}): AlertDialog? {
        // Reads the rating flags from the default preferences file, opened by name.
        val prefs = activity.getSharedPreferences(PreferencesProvider.defaultPreferencesName(activity), Context.MODE_PRIVATE)
        // && binds tighter than ||: no dialog when ratings are off, or when rated and the stored
        // version is at least 26010600; rated with a lower stored version shows it again.
        if (!config.showRating || prefs.getBoolean("KEY_RATE_DONE", false) && prefs.getInt("KEY_RATE_APP_VERSION", 0) >= 26010600) return null
        // show() displays the dialog and returns it, so callers can dismiss it later.
        return AlertDialog.Builder(activity)
            .setTitle(R.string.rate_5_star)
            .setMessage(R.string.rate_dialog_message)
            .setPositiveButton(R.string.rate_now, DialogClickHandler(0, activity, onResult))
            .setNegativeButton(if (config.review5) R.string.feedback else R.string.action_share, RateDialogListener(activity, config, prefs, onResult))
            .show()
    }
}
