/*
 * Receives free-space readings and passes them on to the downloads fragment's text.
 */
package observer

import com.code.app.view.download.DownloadListFragment
import io.reactivex.rxjava3.functions.Consumer

/** Main-thread end of the downloads list's poll: shows the free space that [ui.IntervalMapper] read. */
class IntervalConsumer(val fragment: DownloadListFragment, val kind: Int) : Consumer<Long> {
    override fun accept(freeSpace: Long) {
        // A negative reading is dropped. So is any reading that arrives once the fragment has no
        // context, is detached or has no view, because its text can't be updated then.
        if (freeSpace < 0L || fragment.context == null || fragment.isDetached || fragment.view == null) return
        fragment.updateFreeSpaceText(freeSpace)
    }
}
