/*
 * Tests DownloadPresenter, the controller the Downloads tab opens when a link is pasted. openSheet
 * builds MainActivity, types the link into etUrl and clicks the action button. It returns the
 * activity and the presenter, whose inputView lists what the lookup found. The tests read that
 * list through its adapter and laid-out rows, press btnDownload, confirm in the sheet with
 * tapInSheet, and check the server's requests or the manager's downloadQueue. Further tests cover
 * an HLS master playlist with a quality choice, checks that block a download, and the error and
 * login messages the lookup callbacks write into tvErrorMessage. findText at the end finds a
 * clickable item by its text.
 */
package com.code.app.view.download

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.code.app.R
import com.code.app.downloader.DownloadTestServer
import com.code.app.downloader.model.DownloadStatus
import com.code.app.view.main.MainActivity
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A link pasted in the Downloads tab is looked up, its file listed and downloaded. */
@RunWith(RobolectricTestRunner::class)
class DownloadPresenterTest {
    private val files = DownloadTestServer()

    @After
    fun close() = files.close()

    /**
     * Returns before the lookup ends; callers poll the adapter themselves.
     */
    private fun openSheet(url: String): Pair<MainActivity, DownloadPresenter> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val fragment = activity.supportFragmentManager.fragments.first { it is DownloadListFragment } as DownloadListFragment
        fragment.binding.etUrl.setText(url)
        fragment.binding.actionButton.performClick()
        return activity to fragment.playbackController!!
    }

    private fun firstRow(input: DownloadInputView): View {
        input.fileListView.measure(0, 0)
        // Layout at 1080 by 1920 makes the list create its first row; getChildAt(0) is null if no
        // row was laid out.
        input.fileListView.layout(0, 0, 1080, 1920)
        return input.fileListView.getChildAt(0)
    }

    /**
     * Walks the view tree depth-first and collects the text of every TextView in it.
     */
    private fun texts(view: View): List<String> = when {
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun pastedLinkIsListedUnderTheServersNameCopiedAndDownloadedThroughTheConfirmSheet() {
        // The link has no name of its own; the server names the file in its Content-Disposition header.
        val url = files.server.url("/named").toString()
        val (activity, presenter) = openSheet(url)
        val input = presenter.inputView!!
        files.until("file listed") { input.adapter.itemCount == 1 }
        val info = input.adapter.getItem(0)!!
        assertEquals("Night Walk.mp4", info.fileName)
        // The size is the one reported for the served file, 300000 bytes.
        assertEquals(300_000L, info.fileSize)
        assertEquals(activity.getString(R.string.file_count, 1), input.tvFileInfo.text.toString())

        // The row shows the name and the type; its copy button puts the direct link on the clipboard.
        val row = firstRow(input)
        assertTrue(texts(row).toString(), texts(row).contains("Night Walk.mp4"))
        assertTrue(texts(row).toString(), texts(row).contains("MP4"))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.ivThumbnail).visibility)
        row.findViewById<View>(R.id.btnCopyLink).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Here the direct link is the pasted URL itself, so the clipboard must hold that URL.
        assertEquals(url, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Download asks in the confirm sheet first; its Download item queues the file.
        input.btnDownload.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        tapInSheet(R.string.label_download)
        files.await(DownloadStatus.COMPLETED, find = files.row("/named"))
        // The file lands in presenter.savedPath under the name from the header.
        assertEquals(300_000L, java.io.File(presenter.savedPath, "Night Walk.mp4").length())
    }

    @Test
    fun chosenHlsQualityIsTheOneDownloaded() {
        // A second server serves the master playlist, whose variants point at files.server and
        // differ only in their q parameter.
        val master = okhttp3.mockwebserver.MockWebServer()
        val variant = files.server.url("/hls/index.m3u8").toString()
        // Two variants, 720p listed first; qualityLabel comes from RESOLUTION, in playlist order.
        master.enqueue(okhttp3.mockwebserver.MockResponse().setBody(
            "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=1280x720\n$variant?q=720\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=640x360\n$variant?q=360\n"
        ))
        master.start()
        val (activity, presenter) = openSheet(master.url("/show.m3u8").toString())
        val input = presenter.inputView!!
        files.until("playlist listed") { input.adapter.itemCount == 1 }
        val info = input.adapter.getItem(0)!!
        assertEquals(listOf("1280x720", "640x360"), info.formats!!.map { it.qualityLabel })
        // Index 1 is the 640x360 variant; idling lets the spinner's listener store the choice.
        firstRow(input).findViewById<android.widget.Spinner>(R.id.spQuality).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, info.selectedQuality)

        input.btnDownload.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        tapInSheet(R.string.action_download_all)
        // Only the chosen variant's URL may be queued, and nothing ending in q=720.
        files.until("variant queued") { files.manager.downloadQueue.any { it.url == "$variant?q=360" } }
        assertTrue(files.manager.downloadQueue.none { it.url.endsWith("q=720") })
        // Confirming through Download all also stores pref_skip_confirm as true.
        assertTrue(presenter.preferences.get().getBoolean(activity.getString(R.string.pref_skip_confirm), false))
        master.shutdown()
    }

    @Test
    fun emptyNameBadTrimOrUnwritableFolderBlocksTheDownload() {
        val (activity, presenter) = openSheet(files.server.url("/file/a.mp4").toString())
        val input = presenter.inputView!!
        files.until("file listed") { input.adapter.itemCount == 1 }
        val info = input.adapter.getItem(0)!!
        // A blank title and a name that is only an extension: the toast asks to confirm the name,
        // and the row's error is msg_empty_filename.
        info.title = ""
        info.fileName = ".mp4"
        input.btnDownload.performClick()
        assertEquals(input.context.getString(R.string.msg_confirm_filename), ShadowToast.getTextOfLatestToast())
        assertEquals(input.context.getString(R.string.msg_empty_filename), info.errorMessage)

        info.title = "a"
        info.fileName = "a.mp4"
        info.duration = 10_000L
        info.isTrimEnabled = true
        info.trimStart = 5_000L
        // With the name restored and trim on from 5000 to 2000 ms of a 10000 ms clip, the row's
        // error must be msg_duplicate_filename.
        info.trimEnd = 2_000L
        input.btnDownload.performClick()
        assertEquals(input.context.getString(R.string.msg_duplicate_filename), info.errorMessage)

        // A folder that cannot be written, with access granted only to another folder.
        info.isTrimEnabled = false
        // blocked is a plain file, so the folder blocked/sub cannot be created inside it.
        val blocked = File(files.dir, "blocked").apply { writeText("") }
        presenter.preferences.get().edit().putString(activity.getString(R.string.key_download_directory), File(blocked, "sub").path).apply()
        input.btnDownload.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        tapInSheet(R.string.label_download)
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Access is granted to Movies, which is not the folder set above.
        val other = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(other))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.error_folder_access), ShadowToast.getTextOfLatestToast())
        // The wrong grant is reported in a toast and nothing is queued.
        assertTrue(files.manager.downloadQueue.isEmpty())
    }

    @Test
    fun textThatIsNoLinkShowsTheUnsupportedMessage() {
        val (_, presenter) = openSheet("just some words")
        val input = presenter.inputView!!
        assertTrue(input.tvErrorMessage.text.startsWith(input.context.getString(R.string.msg_url_not_supported)))
        assertEquals(View.VISIBLE, input.tvErrorMessage.visibility)
        // Text without a link is refused before any request reaches the server.
        assertTrue(files.requested.isEmpty())
    }

    @Test
    fun missingFileShowsItsErrorInTheRow() {
        val (_, presenter) = openSheet(files.server.url("/gone.mp4").toString())
        val input = presenter.inputView!!
        files.until("row listed") { input.adapter.itemCount == 1 }
        assertTrue(input.adapter.getItem(0)!!.errorMessage != null)
        // The row of a missing file has an error set and shows it in tvFileError.
        assertEquals(View.VISIBLE, firstRow(input).findViewById<TextView>(R.id.tvFileError).visibility)
    }

    @Test
    fun lookupErrorsAreNamedInTheSheet() {
        val (activity, presenter) = openSheet("")
        val input = presenter.inputView!!
        // The ServiceException is the cause of a RuntimeException, so its title shows that the
        // mapping looks into the cause chain.
        val cases = mapOf(
            app.data.exception.NetworkException("offline") to R.string.title_failed_get_link,
            RuntimeException("x", fetch.ServiceException("no site")) to R.string.title_services_not_supported,
            parse.ParserException("bad json") to R.string.title_parser_error,
            parse.ExtractionException("no media") to R.string.title_get_link_failed,
            IllegalStateException("?") to R.string.title_fail,
        )
        for ((error, title) in cases) {
            // The callback gets a null result and the error, and must write link_invalid followed
            // by the mapped title.
            com.code.app.downloader.DownloadLambda(3, presenter, "https://site/x").invoke(null, error)
            val text = input.tvErrorMessage.text.toString()
            assertTrue(text, text.startsWith(activity.getString(R.string.link_invalid)))
            assertTrue(text, text.contains(activity.getString(title)))
        }
        // An I/O error deeper in the chain gives its own message.
        com.code.app.downloader.DownloadLambda(3, presenter, "https://site/x").invoke(null, RuntimeException("lookup", java.net.ConnectException("refused")))
        // A ConnectException as the cause adds a blank line and its own message, here "refused",
        // at the end.
        assertTrue(input.tvErrorMessage.text.endsWith("\n\nrefused"))
        assertEquals(View.VISIBLE, input.tvErrorMessage.visibility)
    }

    @Test
    fun loginRequiredPromptInTheSheetOrAsDialog() {
        val (activity, presenter) = openSheet("")
        val site = com.code.domain.app.model.ContentSelector().apply {
            // The pattern is anchored to the start: "video" matches "^vid" and gets the message in
            // the sheet, while "story" does not and gets a dialog.
            rlgnInfo = com.code.domain.app.model.ContentSelector.LoginInfo().apply { rqLgnCSgdIPat = "^vid" }
        }
        app.download.task.DownloadTask(site, "video", presenter, activity, 4).invoke()
        assertEquals(activity.getString(R.string.msg_login_required, "video"), presenter.inputView!!.tvErrorMessage.text.toString())

        app.download.task.DownloadTask(site, "story", presenter, activity, 4).invoke()
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.msg_login_required, "story"),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}

/** Taps the item labelled [label] in the sheet on top (the confirm sheet's Download). */
fun tapInSheet(label: Int) =
    findText(ShadowDialog.getLatestDialog().window!!.decorView, RuntimeEnvironment.getApplication().getString(label))!!.performClick()

/** The clickable view under [view] that shows [text] (an item of a sheet). */
private fun findText(view: View, text: String): View? = when {
    // A TextView with the text counts only if it has a click listener, so a plain label with the
    // same text is passed over.
    view is TextView && view.text.toString() == text && view.hasOnClickListeners() -> view
    // Children are searched depth-first and the first match wins.
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
    else -> null
}
