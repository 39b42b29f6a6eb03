/*
 * Handles the intents of the notification buttons. It gets the shared manager, calls start on it,
 * and then dispatches a pause or resume for every id in the manager's queue, or a retry for the
 * one id in the intent.
 */
package com.code.app.downloader.manager

import action.PauseDownloads
import action.ResumeDownloads
import action.RetryDownload
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import notifications.NotificationsHelper

/** The buttons of the download notifications: pause all, resume all, retry one. */
class DownloadNotificationControlReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = DownloadManagerProvider.getInstance(context)
        manager.start()
        val ids = manager.downloadQueue.map { it.id }
        when (intent.action) {
            "download_action_pause_all" -> manager.dispatch(PauseDownloads(ids))
            "download_action_resume_all" -> manager.dispatch(ResumeDownloads(ids))
            "download_action_retry" -> {
                // A missing download id reads as 0, and the notification id defaults to the
                // download id.
                val id = intent.getIntExtra("download_id", 0)
                NotificationsHelper(context).cancel(intent.getIntExtra("notification_id", id))
                manager.dispatch(RetryDownload(id))
            }
        }
    }
}
