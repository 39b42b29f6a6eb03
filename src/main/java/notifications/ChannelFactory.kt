/*
 * Names the download notification channels and builds the summary channel. prepare fails fast
 * below API 26.
 */
package notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

/** The download notification channels (ids used by DownloadNotifier); channels exist from API 26. */
object ChannelFactory {
    const val CHANNEL_SUMMARY = "download_summary"
    const val CHANNEL_FAILED = "download_fail"
    const val CHANNEL_COMPLETED = "download_complete"

    /** Channels can only be built on API 26 and later. */
    @JvmStatic
    fun prepare() {
        // Throws IllegalStateException below API 26, so callers run it before building any
        // channel.
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { "Notification channels need API 26" }
    }

    /** The silent channel of the ongoing download summary. */
    @JvmStatic
    fun createDefaultChannel(): NotificationChannel {
        // Only builds the channel. It takes effect once a caller passes it to
        // NotificationManager.createNotificationChannel. Low importance, no sound, no vibration
        // and no badge keep the ongoing summary silent.
        val channel = NotificationChannel(CHANNEL_SUMMARY, "Downloads", NotificationManager.IMPORTANCE_LOW)
        channel.setSound(null, null)
        channel.enableVibration(false)
        channel.setShowBadge(false)
        return channel
    }
}
