/*
 * RxJava mapping step that ignores the tick value and returns the free space of the saved download
 * folder, read through the SAF storage helper.
 */
package ui

import com.code.app.R
import android.content.Context
import com.code.app.safhelper.SafStorageHelper
import com.code.app.safhelper.StorageHelperProvider
import com.code.app.view.download.DownloadListFragment
import io.reactivex.rxjava3.functions.Function

/**
 * Step of the downloads list's once-a-second poll that runs off the main thread: it reads the free
 * space of the download folder, or -1 when no folder is set or it cannot be read.
 */
class IntervalMapper(
    val kind: Int,
    val fragment: DownloadListFragment,
    val context: Context,
) : Function<Long, Long> {
    override fun apply(tick: Long): Long {
        // The preference is read on every tick, so a folder change shows up on the next poll.
        val folder = fragment.viewModel.preferences.getString(context.getString(R.string.key_download_directory), null)
        if (folder.isNullOrEmpty()) return -1L
        // Any failure here, including the cast to SafStorageHelper, yields -1, the same value as
        // having no folder.
        return try {
            (StorageHelperProvider.get(context) as SafStorageHelper).getFreeSpace(folder)
        } catch (e: Throwable) {
            -1L
        }
    }
}
