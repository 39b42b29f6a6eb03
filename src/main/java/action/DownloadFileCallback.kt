/*
 * Runs after a storage permission prompt or after a delete confirmation, with kind picking which.
 * The kind 3 path needs the helper and activity. The secondary constructor sets those to null and
 * kind to 0, so objects built through it always take the delete branch.
 */
package action

import android.app.Activity
import com.code.app.safhelper.SafFileHelper
import com.code.app.safhelper.StorageHelperProvider
import com.code.app.view.download.DownloadItem
import com.code.app.view.download.DownloadListFragment
import java.io.File
import scan.MediaScanner

/**
 * The two steps of deleting a finished download. Kind 3 runs when folder access was asked for:
 * once the file can be changed, the delete is confirmed (DownloadListFragment.confirmDelete).
 * Kind 0 runs when the user confirmed: the file goes (through the storage helper, so files in a
 * granted folder go too), then the download's record.
 */
class DownloadFileCallback(
    private val helper: SafFileHelper?,
    private val activity: Activity?,
    private val path: String,
    private val fragment: DownloadListFragment,
    private val item: DownloadItem,
    private val kind: Int,
) : (Any?) -> Any? {
    /** Delete confirmed: the file [file] (named [name], extension [extension]) and its record. */
    constructor(
        extension: String,
        name: String,
        file: File,
        fragment: DownloadListFragment,
        item: DownloadItem,
    ) : this(null, null, file.absolutePath, fragment, item, 0)

    override fun invoke(result: Any?): Any? {
        when (kind) {
            3 -> {
                // Without an activity there is nothing to check the permission against, so nothing
                // happens.
                val host = activity ?: return Unit
                // The fragment must still be added because confirmDelete works from it; without
                // the grant the flow just ends here.
                if (helper?.hasPermission(host, path) == true && fragment.isAdded) {
                    fragment.confirmDelete(item)
                }
            }
            else -> {
                val context = fragment.context ?: return Unit
                val file = File(path)
                // The record is removed even when the file is already gone, so a download whose
                // file vanished can still be cleared.
                if (file.exists()) {
                    StorageHelperProvider.get(context).deleteFile(context, file)
                    MediaScanner.scan(context, path)
                }
                fragment.viewModel.downloader.deleteDownload(item.download.id)
            }
        }
        return Unit
    }
}
