/*
 * Handles dialog button clicks in one of three ways chosen by kind. A rate-app confirmation
 * records the rating and opens the store listing, a text prompt hands back the trimmed input, and
 * a forwarding case passes registration dialog clicks on.
 */
package app.ui.dialog

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.Toast
import app.downloader.query.RateResultCallback
import app.util.PreferencesProvider
import app.util.ToastUtils
import com.onesignal.notifications.internal.registration.impl.a_2
import com.onesignal.notifications.internal.registration.impl.`a_2$b`
import me.drakeet.support.toast.ToastCompat

class DialogClickHandler(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val data: Any?
): DialogInterface.OnClickListener {

    /**
     * Always yields kind 2, whose else branch forwards the click with the registration, the
     * activity, the dialog and the button index.
     */
    constructor (registration: a_2, activity: Activity): this(
        kind = 2,
        target = activity,
        data = registration
    )

    override fun onClick(di: DialogInterface, i: Int) {
        when (kind) {
            0 -> {
                val activity = target as Activity
                val onResult = data as RateResultCallback
                if (ToastUtils.canShowToast(activity)) {
                    val toast = ToastCompat.makeText(
                        activity,
                        activity.resources.getText(2131952381),
                        Toast.LENGTH_LONG
                    )
                    toast.show()
                }
                val applicationContext = activity.applicationContext
                // The rate-done flag and the version constant are written to the default
                // preferences before the store is opened, so they persist even if no store
                // activity can be started.
                applicationContext
                    .getSharedPreferences(PreferencesProvider.defaultPreferencesName(applicationContext), Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("KEY_RATE_DONE", true)
                    .putInt("KEY_RATE_APP_VERSION", 26010600)
                    .apply()

                // The market scheme is tried first. The flags open the listing as a separate task
                // that is not kept in history.
                val uri = Uri.parse("market://details?id=com.videodownloader.twitchvoddownloader.downloadtwitchvideo")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                goToMarket.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                )
                try {
                    activity.startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    // Falls back to the web listing when no app handles the market URI. A failure
                    // here is not caught, and onResult is then never called.
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.videodownloader.twitchvoddownloader.downloadtwitchvideo")
                        )
                    )
                }

                // Reached only after one of the two activities has started, and the callback
                // always receives true.
                onResult.invoke(true)
            }
            1 -> {
                val onInput = target as ((Any?) -> Any?)?
                val editText = data as EditText

                if (onInput != null) {
                    // The trim drops leading and trailing characters up to and including the space
                    // character, control characters among them. When the callback is null, the
                    // click is ignored.
                    val newPackageName = editText.text.toString().trim { it <= ' ' }
                    onInput.invoke(newPackageName)
                }
            }
            else -> {
                val registration = data as a_2
                val activity = target as Activity
                `a_2$b`.g(registration, activity, di, i)
            }
        }
    }
}
