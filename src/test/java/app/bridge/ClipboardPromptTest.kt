/*
 * Robolectric tests of the Downloads tab's clipboard check. A link copied before MainActivity
 * starts fills the URL field and, unless the prompt setting is off, raises a dialog showing that
 * link. Each test puts text on the clipboard, builds and sets up the activity, then drains the
 * main looper. A local DownloadTestServer records the requested paths, so the tests can tell
 * whether a lookup reached the network.
 */
package app.bridge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.code.app.R
import com.code.app.downloader.DownloadTestServer
import com.code.app.view.download.DownloadListFragment
import com.code.app.view.main.MainActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import prefs.PreferencesProvider

/** A link on the clipboard is offered for download when the Downloads tab comes back. */
@RunWith(RobolectricTestRunner::class)
class ClipboardPromptTest {
    private val files = DownloadTestServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The clip wraps the link in other text, so the assertions also cover picking the bare link
     * out of the clip.
     */
    private val link = "http://127.0.0.1:${files.server.port}/file/copied.mp4"

    @After
    fun close() = files.close()

    private fun start(): ActivityController<MainActivity> {
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("t", "see $link"))
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    /**
     * Advances the main looper by two seconds, so that delayed main-thread work posted during
     * start or resume has run before the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * Picks the most recent still-showing alert whose message is exactly the link, so unrelated
     * dialogs never match.
     */
    private fun prompt(): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && it.findViewById<android.widget.TextView>(android.R.id.message)?.text == link }

    private fun fragment(c: ActivityController<MainActivity>) =
        c.get().supportFragmentManager.fragments.first { it is DownloadListFragment } as DownloadListFragment

    @Test
    fun copiedLinkIsOfferedAndDownloadStartsItsLookup() {
        val controller = start()
        assertEquals(link, fragment(controller).binding.etUrl.text.toString())
        // Accepting the prompt must start a lookup: waiting on the server's request log proves it
        // hit the network, and the playback controller's input field then holds the same link.
        prompt()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        files.until("lookup of the copied link") { files.requested.contains("/file/copied.mp4") }
        assertEquals(link, fragment(controller).playbackController!!.inputView!!.etDownloadURL.text.toString())
    }

    @Test
    fun cancelledLinkIsNotOfferedAgainButToastedOnce() {
        val controller = start()
        prompt()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Clearing the recorded dialogs and toasts leaves later checks seeing only what the resume
        // produces.
        ShadowDialog.reset()
        ShadowToast.reset()
        controller.pause().resume()
        idle()
        assertNull(prompt())
        // After a decline, the first resume toasts that the link is already known instead of
        // prompting again, and the second resume shows neither a prompt nor a toast.
        assertEquals(app.getString(R.string.msg_clipboard_link_known), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        controller.pause().resume()
        idle()
        assertNull(prompt())
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun promptSettingOffOnlyFillsTheField() {
        // commit, unlike apply, finishes before it returns, so the setting is in place before the
        // activity reads it during start.
        PreferencesProvider.getDefault(app).edit().putBoolean(app.getString(R.string.pref_clipboard_prompt), false).commit()
        val controller = start()
        assertEquals(link, fragment(controller).binding.etUrl.text.toString())
        assertNull(prompt())
        // An empty request log shows the field was filled without any lookup starting.
        assertTrue(files.requested.isEmpty())
    }
}
