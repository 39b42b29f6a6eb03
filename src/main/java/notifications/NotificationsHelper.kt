/*
 * Cancels a posted notification by the same id that NotificationSender.notify was given.
 */
package notifications

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** Removes posted notifications. */
class NotificationsHelper(context: Context) {
    private val manager = NotificationManagerCompat.from(context)

    fun cancel(id: Int) {
        manager.cancel(id)
    }
}
