/*
 * Queues the update download with the system DownloadManager; when there is no update link,
 * nothing is queued.
 */
package actions

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.fragment.app.FragmentActivity
import com.code.domain.app.model.AppConfig

/**
 * "Update now": the system download manager fetches the new version from the config's update
 * link into Downloads and notifies when it is done.
 */
class PermissionCallback(
    private val kind: Int,
    private val activity: FragmentActivity,
    private val config: AppConfig
) : () -> Unit {
    override fun invoke() {
        val url = config.updateUrl ?: return
        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
            .setTitle(config.versionName ?: uri.lastPathSegment)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.lastPathSegment ?: "update.apk")
        (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }
}
