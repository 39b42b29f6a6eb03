/*
 * Shared helpers for the Downloads-tab tests, and tests of the tab's list. openDownloadsTab builds
 * MainActivity and returns its DownloadListFragment, and pasteAndDownload takes a link up to the
 * confirm sheet. rows and completed read what the list shows and what it holds. The tests fill the
 * list through DownloadTestServer downloads, then check the summary line and the completed label
 * and colour. They also check sort and filter chosen in toolbar sheets, the empty messages those
 * choices bring, and the low free space warning against the minimum stored in preferences.
 */
package com.code.app.view.download

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.code.app.R
import com.code.app.downloader.DownloadTestServer
import com.code.app.downloader.model.DownloadStatus
import com.code.app.view.main.MainActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** MainActivity's Downloads tab once its list has loaded. */
fun openDownloadsTab(): DownloadListFragment {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Two seconds of main-looper time let the tab load its list before the fragment is returned.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    // first throws if no DownloadListFragment is attached, failing the test at once.
    return activity.supportFragmentManager.fragments.first { it is DownloadListFragment } as DownloadListFragment
}

/** Pastes [url] in the Downloads tab, waits for its file to be listed and taps Download (the confirm sheet opens). */
fun pasteAndDownload(web: DownloadTestServer, fragment: DownloadListFragment, url: String): DownloadPresenter {
    fragment.binding.etUrl.setText(url)
    fragment.binding.actionButton.performClick()
    // The action button click must have set playbackController; the null check fails the test
    // otherwise.
    val presenter = fragment.playbackController!!
    // Waits for the lookup to list exactly one file before Download is pressed.
    web.until("file listed") { presenter.inputView!!.adapter.itemCount == 1 }
    presenter.inputView!!.btnDownload.performClick()
    // Idling lets the confirm sheet show, so the caller can tap in it right away.
    shadowOf(Looper.getMainLooper()).idle()
    return presenter
}

/** The rows the list shows, top to bottom, by the name they show. */
fun rows(fragment: DownloadListFragment): Map<String, View> {
    val list = fragment.binding.recyclerView
    list.itemAnimator = null // Robolectric runs no animations: changed rows would linger as extra children.
    list.measure(0, 0)
    // A fixed 1080 by 5000 layout makes the RecyclerView create child views for the rows that fit,
    // which the map reads.
    list.layout(0, 0, 1080, 5000)
    // Children without a tv_name are skipped. The map keeps child order, so its keys run top to
    // bottom, and a repeated name keeps only the last view.
    return (0 until list.childCount).map { list.getChildAt(it) }
        .filter { it.findViewById<TextView>(R.id.tv_name) != null }
        .associateBy { it.findViewById<TextView>(R.id.tv_name).text.toString() }
}

/** How many of the list's own rows are completed (a row shows before its copy completes). */
fun completed(fragment: DownloadListFragment) = fragment.downloadAdapter!!.data.count { (it as? DownloadItem)?.download?.isCompleted == true }

/** The Downloads list with live rows, summary, free space, storage path, empty messages, sort and filter. */
@RunWith(RobolectricTestRunner::class)
class DownloadListFragmentTest {
    private val web = DownloadTestServer()

    @After
    fun close() = web.close()

    fun names(fragment: DownloadListFragment): List<String> = rows(fragment).keys.toList()

    /** Taps the radio titled [title] in the sheet the toolbar item [menuId] opens. */
    fun choose(fragment: DownloadListFragment, menuId: Int, title: Int) {
        // Opens the toolbar item's sheet as a tap would, then idles so the dialog is shown.
        fragment.binding.toolbar.menu.performIdentifierAction(menuId, 0)
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<View>(title).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Fails unless the empty view is visible, then returns its message.
     */
    fun emptyMessage(fragment: DownloadListFragment): String {
        val view = fragment.binding.emptyLayout.emptyView
        assertEquals(View.VISIBLE, view.visibility)
        return view.messageView.text.toString()
    }

    @Test
    fun finishedDownloadsAreListedCountedSortedAndFiltered() {
        val fragment = openDownloadsTab()
        assertEquals(fragment.getString(R.string.msg_no_downloads), emptyMessage(fragment))
        // Before any folder is chosen, the tab shows the server's folder as the storage path.
        assertEquals(web.dir.absolutePath, fragment.binding.storagePathText.text.toString())
        assertTrue(fragment.binding.freeSpaceText.text.startsWith("Free space: "))
        assertEquals(View.GONE, fragment.binding.lowSpaceWarning.visibility)

        // b finishes before a, and the default order lists a above b.
        web.enqueue("/file/b.mp4", "b.mp4")
        web.await(DownloadStatus.COMPLETED, find = web.row("/file/b.mp4"))
        web.enqueue("/file/a.mp4", "a.mp4")
        web.await(DownloadStatus.COMPLETED, find = web.row("/file/a.mp4"))
        web.until("rows shown") { fragment.downloadAdapter!!.itemCount == 2 }
        assertEquals(listOf("a", "b"), names(fragment))
        // The summary counts two downloads, none active, two completed and none failed.
        web.until("summary") { fragment.binding.summaryText.text.startsWith("2 downloads · 0 active · 2 completed · 0 failed") }
        val done = rows(fragment).getValue("a").findViewById<TextView>(R.id.tv_downloaded)
        assertEquals(fragment.getString(R.string.download_completed_cap), done.text.toString())
        assertEquals(fragment.requireContext().getColor(R.color.colorCompleted), done.currentTextColor)

        // Sort by name, then ascending; descending again puts b first. Name alone marks the sort icon.
        choose(fragment, R.id.menu_sort, R.string.text_name)
        // The sort icon is expected to carry the active menu colour as an SRC_ATOP filter.
        val active = PorterDuffColorFilter(fragment.requireContext().getColor(R.color.menu_icon_active), PorterDuff.Mode.SRC_ATOP)
        assertEquals(active, fragment.binding.toolbar.menu.findItem(R.id.menu_sort).icon!!.colorFilter)
        choose(fragment, R.id.menu_sort, R.string.text_ascending)
        assertEquals(listOf("a", "b"), names(fragment))
        choose(fragment, R.id.menu_sort, R.string.text_descending)
        assertEquals(listOf("b", "a"), names(fragment))

        // Filter: paused shows nothing, with its own message; the audio type names itself too.
        choose(fragment, R.id.menu_filter, R.string.text_paused)
        assertEquals(emptyList<String>(), names(fragment))
        assertEquals(fragment.getString(R.string.msg_empty_paused), emptyMessage(fragment))
        choose(fragment, R.id.menu_filter, R.string.text_completed)
        assertEquals(listOf("b", "a"), names(fragment))
        choose(fragment, R.id.menu_filter, R.string.text_audio)
        // With the Audio type chosen, the completed empty message gets " (Audio)" appended, since
        // neither mp4 counts as audio.
        assertEquals(fragment.getString(R.string.msg_empty_completed) + " (Audio)", emptyMessage(fragment))
        choose(fragment, R.id.menu_filter, R.string.text_video)
        // Video matches both mp4 files.
        assertEquals(2, names(fragment).size)
    }

    @Test
    fun freeSpaceUnderTheSetMinimumShowsTheWarning() {
        val fragment = openDownloadsTab()
        // Long.MAX_VALUE as the minimum puts any free space below it.
        fragment.preferences.get().edit().putLong(fragment.getString(R.string.pref_download_rank), Long.MAX_VALUE).apply()
        fragment.checkFreeSpace()
        assertEquals(View.VISIBLE, fragment.binding.lowSpaceWarning.visibility)
        fragment.binding.lowSpaceWarning.performClick()
        // The toast shows the minimum in megabytes: Long.MAX_VALUE / 1024 / 1024.
        assertEquals(fragment.getString(R.string.msg_download_rank, Long.MAX_VALUE / 1024 / 1024), ShadowToast.getTextOfLatestToast())

        fragment.preferences.get().edit().remove(fragment.getString(R.string.pref_download_rank)).apply()
        // With the preference removed the minimum is 100 MB: exactly 104857600 bytes hides the
        // warning, and one byte less shows it.
        fragment.updateFreeSpaceText(100L * 1024 * 1024)
        assertEquals(View.GONE, fragment.binding.lowSpaceWarning.visibility)
        fragment.updateFreeSpaceText(100L * 1024 * 1024 - 1)
        assertEquals(View.VISIBLE, fragment.binding.lowSpaceWarning.visibility)
    }
}
