/*
 * Posts notifications through NotificationManagerCompat. A SecurityException thrown while posting
 * is logged with the notification id and swallowed, so notify never passes it on to callers.
 */
package notifications

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import timber.log.Timber

/** Posts notifications (their channels are created at app start, AppHelpers.createNotificationChannels). */
class NotificationSender(context: Context) {
    private val manager = NotificationManagerCompat.from(context)

    /**
     * Silences lint's missing-permission warning for the notify call below.
     */
    @SuppressLint("MissingPermission")
    fun notify(id: Int, notification: Notification) {
        try {
            manager.notify(id, notification)
        } catch (e: SecurityException) {
            Timber.w(e, "Notification %d not posted", id)
        }
    }
}
