/*
 * Builds and posts the download notifications: a summary with progress and pause-all and
 * resume-all actions, a per-download failure notice with a retry action, and a per-download
 * completion notice that reopens the app. All three go through showNotification, which sets icons,
 * title, text, tap intent, sound, vibration and lights and returns the builder unbuilt. Each
 * caller then adds its own progress, actions or light colour, builds the notification and posts it
 * through NotificationSender. Each kind uses its own channel id, action buttons broadcast to
 * DownloadNotificationControlReceiver, and taps open the app's launcher activity with an action
 * naming the target screen.
 */
package com.code.app.downloader.manager

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import com.code.app.downloader.model.DownloadConfig
import com.code.app.downloader.model.DownloadStatus
import com.code.app.downloader.model.DownloadUpdate
import app.util.AppUtils
import app.ads.AppMediator
import notifications.NotificationBuilder
import notifications.NotificationSender
import notifications.PictureStyle
import java.util.Locale

object DownloadNotifier {

    /**
     * Builds, but does not post, the notification shared by the summary, failure and completion
     * paths; callers add to it and then build and send it. The channel id is also used as the
     * group key, so each kind is grouped on its own.
     */
    fun showNotification(
        context: Context,
        downloadConfig: DownloadConfig,
        ongoing: Boolean,
        title: String?,
        message: String?,
        playSound: Boolean,
        soundUri: String?,
        largeBitmap: Bitmap?,
        contentIntent: PendingIntent?,
        channelId: String
    ): NotificationBuilder {

        val builder = NotificationBuilder(context, channelId)

        try {
            // The small icon is looked up by resource name, and any lookup failure yields 0. With
            // 0, ContextCompat.getDrawable throws, and the outer catch then sets the same bundled
            // fallback icon as the else branch.
            val resourceId = try {
                val packageName = context.getPackageName()
                val id = context.getResources().getIdentifier("ic_stat_onesignal_default", "drawable", packageName)
                if (id != 0) id else 0
            } catch (e: Exception) {
                AppMediator.clearCache()
                0
            }
            val drawable = ContextCompat.getDrawable(context, resourceId)
            if (resourceId != 0 && drawable != null) {
                builder.notification.icon = resourceId
            } else {
                builder.notification.icon = com.code.app.R.drawable.ic_notify_download
            }
        } catch (t: Throwable) {
            AppMediator.clearCache()
            builder.notification.icon = com.code.app.R.drawable.ic_notify_download
        }

        //region Large Icon
        try {
            val resources = context.getResources()
            var largeIconId = 0
            // If the name lookup fails or finds nothing, largeIconId stays 0 and is still passed
            // to decodeResource. The bundled fallback bitmap in the catch below is used only when
            // this block throws.
            try {
                val packageName = context.getPackageName()
                val id = context.getResources().getIdentifier("ic_launcher", "drawable", packageName)
                if (id != 0) {
                    largeIconId = id
                }
            } catch (e: Exception) {
                AppMediator.clearCache()
            }
            builder.setLargeIcon(BitmapFactory.decodeResource(resources, largeIconId))
        } catch (t: Throwable) {
            AppMediator.clearCache()
            try {
                builder.setLargeIcon(
                    BitmapFactory.decodeResource(
                        context.getResources(),
                        com.code.app.R.drawable.ic_notify_download
                    )
                )
            } catch (t: Throwable) {
                AppMediator.clearCache()
            }
        }
        //endregion

        builder.channelId = channelId
        builder.contentTitle = NotificationBuilder.limitLength(title)
        builder.contentText = NotificationBuilder.limitLength(message)
        builder.groupKey = channelId
        // alert only once
        builder.setFlag(8, true)
        builder.contentIntent = contentIntent
        // ongoing notifications stay, the others are cancelled on tap
        builder.setFlag(2, ongoing)
        builder.setFlag(16, !ongoing)
        // Within this object only showDownloadCompleted can pass a bitmap, so only completion
        // notifications get the picture style, which repeats the title and message as its own
        // title and summary.
        if (largeBitmap != null) {
            val style = PictureStyle()
            style.picture = IconCompat.createWithBitmap(largeBitmap)
            style.title = NotificationBuilder.limitLength(title)
            style.summary = NotificationBuilder.limitLength(message)
            style.summaryEnabled = true
            builder.setStyle(style)
        }
        // high priority
        builder.priority = 1

        // A null or empty soundUri falls back to the default notification sound. Vibration is set
        // only in this branch, so a notification without sound never vibrates, even when vibration
        // is enabled.
        if (playSound) {
            val defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val alarmSound: Uri =
                if (!TextUtils.isEmpty(soundUri)) Uri.parse(soundUri) else defaultUri
            builder.setSound(alarmSound)
            if (downloadConfig.vibrationEnabled()) {
                builder.notification.vibrate = longArrayOf(0, 500, 500, 300, 150)
            }
        } else {
            // Sound is cleared explicitly, and this is the path the summary notification takes.
            builder.setSound(null as Uri?)
        }

        // This colour is a default. The failure and completion paths call setLights again with
        // their own colour after this method returns.
        if (downloadConfig.lightsEnabled()) {
            builder.setLights(-0xffff01, 500, 500)
        }

        return builder
    }

    /**
     * Opens the app's launcher activity with action action_download_list, which the receiving
     * screen can use to show the download list. From Android 12 (S) every PendingIntent must
     * declare its mutability, so FLAG_IMMUTABLE is passed there and no flag is passed on older
     * versions.
     */
    fun createListPendingIntent(
        context: Context?
    ): PendingIntent? {

        //region Go to download list
        val launchIntent = context!!.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName())!!
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .setAction("action_download_list")

        val contentIntent = PendingIntent.getActivity(
            context, 0, launchIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        )

        return contentIntent
    }

    fun showSummaryNotification(
        context: Context,
        downloadConfig: DownloadConfig,
        downloads: List<DownloadUpdate>
    ) {
        // An empty list returns before anything is built or posted.
        if (downloads.isEmpty()) {
            return
        }

        var downloading = 0
        var queued = 0
        var paused = 0
        var error = 0
        var size = 0L
        var totalSize = 0L

        // Byte counts are summed over every download whatever its status, but only four statuses
        // are counted. Items in other statuses still count in downloads.size, so the four counts
        // can add up to less than the total.
        for (download in downloads) {
            size += download.downloadedBytes()
            totalSize += download.totalBytes()

            when (download.status()) {
                DownloadStatus.QUEUED -> {
                    queued++
                }

                DownloadStatus.DOWNLOADING -> {
                    downloading++
                }

                DownloadStatus.PAUSED -> {
                    paused++
                }

                DownloadStatus.ERROR -> {
                    error++
                }

                else -> {}
            }
        }

        // With no known total the size slot is an empty string; otherwise it reads downloaded /
        // total as formatted by AppUtils.
        val message = context.getString(
            com.code.app.R.string.title_download_summary,
            downloads.size,
            queued,
            paused,
            downloading,
            error,
            if (totalSize <= 0L) ""
            else String.format(
                Locale.US, "%s / %s",
                AppUtils.formatFileSize(size),
                AppUtils.formatFileSize(totalSize)
            )
        )
        // The summary stays ongoing only while at least one download is DOWNLOADING; if the items
        // are only queued or paused, it can be dismissed.
        val ongoing = (downloading > 0)
        // Progress is in thousandths. For example, 250 MB done of 1000 MB gives 250, which matches
        // progressMax 1000 in buildSummaryNotification; 0 while no total is known.
        val progress = if (totalSize > 0L) (size * 1000 / totalSize.toDouble()).toInt() else 0
        val notification = buildSummaryNotification(
            context,
            downloadConfig,
            ongoing,
            message,
            progress
        )

        // The same id is used on every call, so there is a single summary slot rather than one per
        // call.
        val notificationId = 3495 // Download Summary ID
        NotificationSender(context).notify(notificationId, notification)
    }

    fun buildSummaryNotification(
        context: Context,
        downloadConfig: DownloadConfig,
        ongoing: Boolean,
        body: String,
        progress: Int
    ): Notification {

        //region Show summary notification with action
        val title = context.getString(com.code.app.R.string.title_download_overview)
        // The summary is silent, has no picture, and a tap on it opens the download list.
        val summaryBuilder = showNotification(
            context,
            downloadConfig,
            ongoing,
            title,
            body,
            false,
            null,
            null,
            createListPendingIntent(context),
            "download_summary"
        )
        summaryBuilder.progressMax = 1000
        summaryBuilder.progress = progress

        // pause all action
        val pauseTitle = context.getString(com.code.app.R.string.title_download_pause_all)
        // Pause and resume share request code 0 but differ in action, so the system keeps them as
        // separate PendingIntents. Both are explicit broadcasts to
        // DownloadNotificationControlReceiver.
        val pauseIntent = Intent("download_action_pause_all")
        pauseIntent.setClass(context, DownloadNotificationControlReceiver::class.java)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        val pausePendingIntent =
            PendingIntent.getBroadcast(context, 0, pauseIntent, flags)
        summaryBuilder.addAction(0x7f08023b, pauseTitle, pausePendingIntent)

        // resume all action
        val resumeTitle = context.getString(com.code.app.R.string.title_download_resume_all)
        val resumeIntent = Intent("download_action_resume_all")
        resumeIntent.setClass(context, DownloadNotificationControlReceiver::class.java)
        val resumePendingIntent =
            PendingIntent.getBroadcast(context, 0, resumeIntent, flags)
        summaryBuilder.addAction(com.code.app.R.drawable.ic_action_refresh, resumeTitle, resumePendingIntent)
        //endregion

        return summaryBuilder.build()
    }

    fun showFailedNotification(
        context: Context,
        downloadConfig: DownloadConfig,
        download: DownloadUpdate
    ) {
        // Nothing is shown unless both the general setting and the failure notification setting
        // are on.
        if (!downloadConfig.notificationsEnabled() || !downloadConfig.failedNotificationsEnabled()) {
            return
        }

        val title = context.getString(com.code.app.R.string.title_notification_download_failed)
        val builder =
            showNotification(
                context,
                downloadConfig,
                false,
                title,
                download.errorMessage(),
                true,
                downloadConfig.failedSound(),
                null,
                createListPendingIntent(context),
                "download_fail"
            )

        if (downloadConfig.lightsEnabled()) {
            builder.setLights(-0x10000, 500, 500)
        }

        // Using the download id as the notification id gives one failure notification per
        // download; the completion notification is posted under the same id.
        val notificationId = download.downloadId()
        val downloadId = download.downloadId()
        val actionTitle = context.getString(com.code.app.R.string.title_download_retry)
        val downloadRetryIntent = Intent("download_action_retry")
        // Every retry PendingIntent uses request code 0 with the same action and receiver, so
        // setting the type to the download id is what makes each one distinct. Without it,
        // getBroadcast would return the earlier PendingIntent with its old extras, and Retry would
        // act on the wrong download.
        downloadRetryIntent.setType(downloadId.toString())
        downloadRetryIntent.putExtra("download_id", downloadId)
        downloadRetryIntent.putExtra("notification_id", notificationId)
        downloadRetryIntent.setClass(context, DownloadNotificationControlReceiver::class.java)

        val downloadRetryPendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            downloadRetryIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        )

        builder.addAction(
            com.code.app.R.drawable.ic_action_refresh,
            actionTitle,
            downloadRetryPendingIntent
        )

        AppMediator.logDebug(arrayOf<Any?>(download.downloadId()))

        val notification = builder.build()
        NotificationSender(context).notify(notificationId, notification)
    }

    fun showDownloadCompleted(
        context: Context,
        downloadConfig: DownloadConfig,
        download: DownloadUpdate,
        title: String,
        message: String,
        largeBitmap: Bitmap?
    ) {

        val sound = downloadConfig.completedSound()
        val itemId = download.itemId()
        val collectionId = download.collectionId()

        // A tap reopens the app with action_download_completed and the item and collection ids as
        // extras. The type is set to the item id so each completed item keeps its own
        // PendingIntent instead of reusing an earlier one's extras.
        val launchIntent =
            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())!!
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        launchIntent.setAction("action_download_completed")
        launchIntent.setType(itemId)
        launchIntent.putExtra("data_item_id", itemId)
        launchIntent.putExtra("data_collection_id", collectionId)

        val contentIntent = PendingIntent.getActivity(
            context, -72159235, launchIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        )
        // Completion plays completedSound, or the default sound when that is null or empty, and
        // shows the optional bitmap as a picture.
        val builder = showNotification(
            context,
            downloadConfig,
            false,
            title,
            message,
            true,
            sound,
            largeBitmap,
            contentIntent,
            "download_complete"
        )
        if (downloadConfig.lightsEnabled()) {
            builder.setLights(-0xff01, 500, 500)
        }

        NotificationSender(context).notify(download.downloadId(), builder.build())
    }

}
