/*
 * Collects a notification's settings and turns them into one platform Notification. The property
 * setters and set* methods pass their values straight to a reused NotificationCompat.Builder. The
 * small icon, the vibration pattern and the flags are written into the plain notification object
 * and are copied to the builder only inside build. Callers therefore set everything first and call
 * build last.
 */
package notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.app.NotificationCompat

/**
 * Notification builder of the download notifications, on [NotificationCompat.Builder]. Icon,
 * vibration and flags are set on [notification] and applied by [build].
 */
class NotificationBuilder(context: Context, channelId: String) {
    private val compat = NotificationCompat.Builder(context, channelId)

    /** Holds the small icon, the vibration pattern and the flags until [build]. */
    val notification = Notification()

    /**
     * Each setter keeps the value in its backing field and also pushes it to compat, so reading
     * the property back returns what the notification will show.
     */
    var channelId: String = channelId
        set(value) {
            field = value
            compat.setChannelId(value)
        }
    var contentTitle: CharSequence? = null
        set(value) {
            field = value
            compat.setContentTitle(value)
        }
    var contentText: CharSequence? = null
        set(value) {
            field = value
            compat.setContentText(value)
        }
    var groupKey: String? = null
        set(value) {
            field = value
            compat.setGroup(value)
        }
    var contentIntent: PendingIntent? = null
        set(value) {
            field = value
            compat.setContentIntent(value)
        }
    var priority: Int = NotificationCompat.PRIORITY_DEFAULT
        set(value) {
            field = value
            compat.setPriority(value)
        }
    var progressMax: Int = 0
    var progress: Int = 0

    fun setLargeIcon(bitmap: Bitmap?) {
        compat.setLargeIcon(bitmap)
    }

    /** Sets or clears a Notification.FLAG_* bit. */
    fun setFlag(flag: Int, on: Boolean) {
        // OR sets the bit and AND with the inverse clears it, leaving the other bits alone: flags
        // 0x2 with flag 0x10 on gives 0x12, and then 0x2 off gives 0x10.
        notification.flags = if (on) notification.flags or flag else notification.flags and flag.inv()
    }

    fun setStyle(style: PictureStyle) {
        compat.setStyle(style.toCompat())
    }

    fun setSound(uri: Uri?) {
        compat.setSound(uri)
    }

    fun setLights(argb: Int, onMs: Int, offMs: Int) {
        compat.setLights(argb, onMs, offMs)
    }

    fun addAction(icon: Int, title: CharSequence, intent: PendingIntent) {
        compat.addAction(icon, title, intent)
    }

    fun build(): Notification {
        compat.setSmallIcon(notification.icon)
        notification.vibrate?.let { compat.setVibrate(it) }
        val flags = notification.flags
        // Each FLAG_* bit that setFlag left on turns on the matching builder option, and a cleared
        // bit turns it off.
        compat.setOnlyAlertOnce(flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
        compat.setOngoing(flags and Notification.FLAG_ONGOING_EVENT != 0)
        compat.setAutoCancel(flags and Notification.FLAG_AUTO_CANCEL != 0)
        // Clamps before drawing the bar: with progressMax 100, a progress of 150 shows as 100 and
        // -5 shows as 0. A progressMax of 0 or below adds no bar.
        if (progressMax > 0) compat.setProgress(progressMax, progress.coerceIn(0, progressMax), false)
        return compat.build()
    }

    companion object {
        /**
         * Limit in characters (5 * 1024 = 5120): longer text keeps only its first 5120 characters,
         * while null and shorter text come back unchanged.
         */
        private const val MAX_LENGTH = 5 * 1024

        /** Cuts texts longer than the system shows. */
        @JvmStatic
        fun limitLength(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_LENGTH) text.subSequence(0, MAX_LENGTH) else text
    }
}
