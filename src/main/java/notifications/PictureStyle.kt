/*
 * Keeps the picture, title and summary as plain fields and turns them into a BigPictureStyle when
 * toCompat runs, which NotificationBuilder.setStyle calls.
 */
package notifications

import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat

/** Expanded picture of a notification (a finished download's thumbnail). */
class PictureStyle {
    var picture: IconCompat? = null
    var title: CharSequence? = null
    var summary: CharSequence? = null
    var summaryEnabled = false

    fun toCompat(): NotificationCompat.BigPictureStyle {
        val style = NotificationCompat.BigPictureStyle()
        picture?.bitmap?.let { style.bigPicture(it) }
        style.setBigContentTitle(title)
        // The summary is applied only while summaryEnabled is set.
        if (summaryEnabled) style.setSummaryText(summary)
        return style
    }
}
