/*
 * Base for selection-mode actions: it holds the picked ids, and each subclass does its work in
 * run.
 */
package downloads

import com.code.app.view.download.DownloadListFragment

/**
 * One operation on the downloads picked in the list's selection mode (delete, remove, pause,
 * resume, share), run once the user confirms it.
 */
abstract class DownloadAction(@JvmField val ids: ArrayList<Int>) {
    abstract fun run(fragment: DownloadListFragment)
}
