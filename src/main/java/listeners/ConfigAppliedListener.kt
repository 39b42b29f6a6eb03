/*
 * An open listener whose default reaction only logs the concurrency limit and the Wi-Fi-only flag
 * through Timber. Subclasses override it to act.
 */
package listeners

import com.code.app.downloader.model.DownloadConfig
import timber.log.Timber

/** Told when new download settings were saved and applied. */
open class ConfigAppliedListener {
    open fun onConfigApplied(config: DownloadConfig) {
        Timber.d("Download config applied: limit %d, Wi-Fi only %b", config.concurrentLimit, config.onlyWifi)
    }
}
