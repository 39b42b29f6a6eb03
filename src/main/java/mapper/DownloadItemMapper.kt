package mapper

import com.code.app.downloader.model.DownloadUpdate
import com.code.app.view.download.DownloadItem

/** Turns the download manager's updates into rows of the Downloads list. */
object DownloadItemMapper {
    /** The row holds a snapshot, so the next update can be compared with what the row shows. */
    @JvmStatic
    fun toDownloadItem(update: DownloadUpdate): DownloadItem = DownloadItem(update.copy())

    /** Same as [toDownloadItem]. */
    @JvmStatic
    fun fromUpdate(update: DownloadUpdate): DownloadItem = toDownloadItem(update)
}
