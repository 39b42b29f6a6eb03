package notifications

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import timber.log.Timber

/** Posts notifications; a missing download channel is created first. */
class NotificationSender(context: Context) {
    private val manager = NotificationManagerCompat.from(context)

    @SuppressLint("MissingPermission")
    fun notify(id: Int, notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = notification.channelId
            if (channelId != null && manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(
                    if (channelId == ChannelFactory.CHANNEL_SUMMARY) ChannelFactory.createDefaultChannel()
                    else ChannelFactory.createAlertChannel(channelId, "Downloads")
                )
            }
        }
        try {
            manager.notify(id, notification)
        } catch (e: SecurityException) {
            Timber.w(e, "Notification %d not posted", id)
        }
    }
}
