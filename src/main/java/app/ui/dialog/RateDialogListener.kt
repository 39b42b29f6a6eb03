/*
 * Handles the positive click of a rating dialog: it shows a toast, then either sends the user to
 * feedback or shares the app. With review5 on, it counts taps toward the configured threshold, and
 * reaching the threshold marks rating as done; with review5 off, it shares the app. The result
 * callback is notified afterwards.
 */
package app.ui.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.downloader.query.RateResultCallback
import app.more.ActivityActions
import app.util.PreferencesProvider
import app.util.ToastUtils
import com.code.domain.app.model.AppConfig
import me.drakeet.support.toast.ToastCompat

class RateDialogListener(
    activity: FragmentActivity,
    @JvmField val config: AppConfig,
    @JvmField val preferences: SharedPreferences,
    @JvmField val callback: RateResultCallback
): DialogInterface.OnClickListener {
    @JvmField
    val activity: Activity = activity

    override fun onClick(di: DialogInterface, i: Int) {
        if (ToastUtils.canShowToast(this.activity)) {
            val toast = ToastCompat.makeText(
                this.activity,
                this.activity.resources.getText(2131952381),
                Toast.LENGTH_LONG
            )
            toast.show()
        }
        // With review5 on, each tap increments the stored count. For example, with reviewFbk 3 and
        // a stored count of 1, this tap makes 2 and stores it; the next makes 3 and marks rating
        // done instead of storing.
        var supportReview = this.config.review5
        if (supportReview) {
            var feedbackCount = this.preferences.getInt("KEY_RATE_FEEDBACK_COUNT", 0)
            feedbackCount++
            supportReview = feedbackCount >= this.config.reviewFbk
            if (supportReview) {
                val applicationContext = this.activity.applicationContext
                // Once the threshold is reached, the counter itself is not updated; only the done
                // flag and the version constant are written to the default preferences.
                applicationContext
                    .getSharedPreferences(PreferencesProvider.defaultPreferencesName(applicationContext), Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("KEY_RATE_DONE", true)
                    .putInt("KEY_RATE_APP_VERSION", 26010600)
                    .apply()
            } else {
                this.preferences
                    .edit()
                    .putInt("KEY_RATE_FEEDBACK_COUNT", feedbackCount)
                    .apply()
            }

            ActivityActions.sendFeedback(this.activity)
        } else {
            ActivityActions.shareApp(this.activity)
        }
        // The callback receives true on every path, whatever the threshold check produced.
        supportReview = true
        this.callback.invoke(supportReview)
    }
}
