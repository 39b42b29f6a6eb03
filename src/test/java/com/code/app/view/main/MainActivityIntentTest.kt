/*
 * Starts MainActivity with a SEND intent, or hands the running activity VIEW, SEARCH and
 * aid-scheme intents, each carrying a link to a local DownloadTestServer. It then checks that each
 * link reaches the server and shows in the latest dialog's DownloadInputView. lookedUp waits on
 * the server's request log before it reads the sheet, so the server seeing the request proves the
 * lookup started. A text with no link must produce no dialog and no request.
 */
package com.code.app.view.main

import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.code.app.downloader.DownloadTestServer
import com.code.app.view.download.DownloadInputView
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

/** A link shared or opened into MainActivity starts its lookup in the download sheet. */
@RunWith(RobolectricTestRunner::class)
class MainActivityIntentTest {
    private val files = DownloadTestServer()
    /**
     * Links use the server's own port, so each lookup shows up in files.requested as /file/name.
     */
    private fun link(name: String) = "http://127.0.0.1:${files.server.port}/file/$name"

    @After
    fun close() = files.close()

    /** The link shown in the latest download sheet, once its lookup reached the server. */
    private fun lookedUp(name: String): String {
        // Waits on the server side first; the sheet is read only after the path appears, and the
        // looper is idled so the field shows the link.
        files.until("lookup of $name") { files.requested.contains("/file/$name") }
        shadowOf(Looper.getMainLooper()).idle()
        // The sheet is the latest dialog; its DownloadInputView is found depth-first, and !! fails
        // the test if there is none.
        val view = inputView(ShadowDialog.getLatestDialog().window!!.decorView)!!
        return view.etDownloadURL.text.toString()
    }

    private fun inputView(view: android.view.View): DownloadInputView? = when (view) {
        is DownloadInputView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { inputView(view.getChildAt(it)) }
        else -> null
    }

    private fun intent(action: String) = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).setAction(action)

    @Test
    fun sharedViewedSearchedAndAidLinksStartTheirLookup() {
        val shared = intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Watch this: ${link("a.mp4")} it is great")
        val controller = Robolectric.buildActivity(MainActivity::class.java, shared).setup()
        // Two seconds of fake time let start-up settle before the lookup is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(link("a.mp4"), lookedUp("a.mp4"))

        // newIntent reuses the same activity, so the view, search and aid paths run on a screen
        // that is already up.
        controller.newIntent(intent(Intent.ACTION_VIEW).setData(Uri.parse(link("b.mp4"))))
        assertEquals(link("b.mp4"), lookedUp("b.mp4"))

        controller.newIntent(intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, link("c.mp4")))
        assertEquals(link("c.mp4"), lookedUp("c.mp4"))

        val aid = Uri.parse("aid://open").buildUpon().appendQueryParameter("url", link("d.mp4")).build()
        // handleIntent returns false for the aid link, yet its url query parameter is still looked
        // up.
        assertEquals(false, controller.get().handleIntent(intent(Intent.ACTION_VIEW).setData(aid)))
        assertEquals(link("d.mp4"), lookedUp("d.mp4"))
    }

    @Test
    fun textWithoutLinkStartsNoLookup() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Counts the dialogs already shown at start-up, so only new dialogs would change the
        // count.
        val shown = ShadowDialog.getShownDialogs().size
        val handled = activity.handleIntent(intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "no link in here"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(false, handled)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        // The server received no request at all.
        assertTrue(files.requested.isEmpty())
    }
}
