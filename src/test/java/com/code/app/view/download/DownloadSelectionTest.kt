/*
 * Drives DownloadListFragment against a local DownloadTestServer: each test enqueues downloads,
 * waits on the server's status rows, then uses select to start or grow the selection and act to
 * pick an overflow entry and confirm it. select must run before act, because act looks for the
 * contextual bar that exists only while an action mode is open. Every act ends that mode, so each
 * later action selects its rows again. The server is closed after each test.
 */
package com.code.app.view.download

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.ActionBarContextView
import androidx.appcompat.widget.ActionMenuView
import androidx.core.view.children
import com.code.app.R
import com.code.app.downloader.DownloadTestServer
import com.code.app.downloader.model.DownloadStatus
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Download controls as the list does them: a long press starts the selection, whose actions run on every selected download. */
@RunWith(RobolectricTestRunner::class)
class DownloadSelectionTest {
    /**
     * One server per test instance, closed by close after each test so tests do not share it.
     */
    private val web = DownloadTestServer()

    @After
    fun close() = web.close()

    private fun select(fragment: DownloadListFragment, vararg names: String) {
        for (name in names) {
            // rows(fragment) maps a row's name without extension ("a" for a.mp4) to its view;
            // getValue fails the test at once for a name not shown.
            val row = rows(fragment).getValue(name)
            // The first row is long-pressed to open the action mode; later rows are tapped, which
            // adds them while the mode is open.
            if (fragment.actionMode == null) row.performLongClick() else row.performClick()
        }
        // The title counts the selection, so it must equal the number of names passed; a tap that
        // did not select would show as a lower count.
        assertEquals(fragment.getString(R.string.format_selected_count, names.size), fragment.actionMode!!.title)
    }

    /** Taps [item] in the selection bar's overflow menu, then [label] in its confirm sheet; the selection ends. */
    private fun act(fragment: DownloadListFragment, item: Int, label: Int) {
        // Runs posted main-thread work first, so the action mode's bar is in the window before it
        // is searched.
        shadowOf(Looper.getMainLooper()).idle()
        // The contextual bar is not inside the fragment's views: it is a sibling of the content
        // view, so it is searched for among the children of android.R.id.content's parent.
        val bar = (fragment.requireActivity().findViewById<View>(android.R.id.content).parent as ViewGroup).children.first { it is ActionBarContextView } as ViewGroup
        // The last child of the bar's ActionMenuView is passed to tapPopupEntry together with
        // item.
        tapPopupEntry(fragment, (bar.children.first { it is ActionMenuView } as ViewGroup).children.last(), item)
        shadowOf(Looper.getMainLooper()).idle()
        // The confirm sheet is the latest dialog, and its button is found by its exact visible
        // text, so label must match a shown string; no match fails through !!.
        find(ShadowDialog.getLatestDialog().window!!.decorView, fragment.getString(label))!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(fragment.actionMode)
    }

    /**
     * Depth-first search that returns the first TextView whose text equals text exactly, or null.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun selectedDownloadsAreSharedRemovedAndDeletedTogether() {
        val fragment = openDownloadsTab()
        // In the public Downloads folder, with no folder access granted.
        val folder = web.dir
        // Each download is awaited to COMPLETED before the next is enqueued, so the three finish
        // one after another.
        for (name in listOf("a.mp4", "b.mp4", "c.mp4")) {
            web.enqueue("/file/$name", name)
            web.await(DownloadStatus.COMPLETED, find = web.row("/file/$name"))
        }
        // The server rows being complete does not mean the list shows them yet, so the test waits
        // for all three rows shown and counted as completed.
        web.until("rows shown completed") { rows(fragment).size == 3 && completed(fragment) == 3 }

        select(fragment, "a", "c")
        act(fragment, R.id.menu_selection_share, R.string.label_share_selected)
        val chooser = shadowOf(fragment.requireActivity()).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Two selected rows give a chooser that wraps one ACTION_SEND_MULTIPLE with one stream Uri
        // per selected file.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(2, send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)

        select(fragment, "a", "b")
        act(fragment, R.id.menu_selection_remove, R.string.label_remove_selected)
        web.until("removed rows") { rows(fragment).keys == setOf("c") }
        // Remove only drops rows from the list: both files stay on disk.
        assertTrue(File(folder, "a.mp4").exists() && File(folder, "b.mp4").exists())

        select(fragment, "c")
        act(fragment, R.id.menu_selection_delete, R.string.label_delete_selected)
        web.until("deleted row") { rows(fragment).isEmpty() }
        // Delete, unlike remove, also takes the file off disk.
        assertFalse(File(folder, "c.mp4").exists())
    }

    @Test
    fun selectedDownloadsArePausedAndResumedTogether() {
        val fragment = openDownloadsTab()
        // slow is set before enqueueing so both downloads are still in progress when the pause is
        // confirmed; it is cleared again before resuming so they can complete.
        web.slow = true
        web.enqueue("/file/p.bin", "p.bin")
        web.enqueue("/file/q.bin", "q.bin")
        // Only the rows being shown is awaited, not any status, since these downloads should not
        // finish yet.
        web.until("rows shown") { rows(fragment).size == 2 }

        select(fragment, "p", "q")
        act(fragment, R.id.menu_selection_pause, R.string.label_pause_selected)
        web.await(DownloadStatus.PAUSED, find = web.row("/file/p.bin"))
        web.await(DownloadStatus.PAUSED, find = web.row("/file/q.bin"))

        web.slow = false
        // The pause ended the selection, so both rows are selected again before resume.
        select(fragment, "p", "q")
        act(fragment, R.id.menu_selection_resume, R.string.label_resume_selected)
        web.await(DownloadStatus.COMPLETED, find = web.row("/file/p.bin"))
        web.await(DownloadStatus.COMPLETED, find = web.row("/file/q.bin"))
    }
}
