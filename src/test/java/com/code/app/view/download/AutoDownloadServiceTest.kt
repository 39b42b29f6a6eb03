/*
 * Tests AutoDownloadService, which watches the clipboard while the clipboard monitor preference is
 * on. A copied text holding a link starts MainActivity with ACTION_SEND and the bare link as
 * EXTRA_TEXT. The activity then looks the link up on the DownloadTestServer and does not ask about
 * it again in the Downloads tab. The service hands nothing on while the preference is off or after
 * it is destroyed. After the first hand-over, copying the same link again or copying text without
 * a link starts nothing.
 */
package com.code.app.view.download

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.code.app.R
import com.code.app.downloader.DownloadTestServer
import com.code.app.view.main.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import prefs.PreferencesProvider

/** With the clipboard monitor on, a copied link is handed to MainActivity (once) and looked up. */
@RunWith(RobolectricTestRunner::class)
class AutoDownloadServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * commit writes synchronously, so the value is stored before the service or the next copy
     * reads it.
     */
    private fun monitor(on: Boolean) =
        PreferencesProvider.getDefault(app).edit().putBoolean(app.getString(R.string.pref_key_clipboard_monitor), on).commit()

    private fun copy(text: String) = clipboard.setPrimaryClip(ClipData.newPlainText("t", text))

    @Test
    fun copiedLinkIsSharedToTheMainScreenOnceAndLookedUp() {
        val files = DownloadTestServer()
        val link = "http://127.0.0.1:${files.server.port}/file/clip.mp4"
        monitor(true)
        Robolectric.setupService(AutoDownloadService::class.java)
        // The link sits inside other words; the hand-over must carry the link alone.
        copy("look: $link ok")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.ACTION_SEND, started.action)
        assertEquals(link, started.getStringExtra(Intent.EXTRA_TEXT))
        Robolectric.buildActivity(MainActivity::class.java, started).setup()
        // The server's request log is what proves the activity looked the link up.
        files.until("lookup of the copied link") { files.requested.contains("/file/clip.mp4") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The hand-over counts as handled: the Downloads tab does not ask about the same link.
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<TextView>(android.R.id.message)?.text == link })
        // No toast may follow the hand-over either.
        assertNull(ShadowToast.getLatestToast())
        files.close()
        // The same link a second time starts nothing, as it was already handed over once.
        copy(link)
        assertNull(shadowOf(app).nextStartedActivity)
        copy("no link at all")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun monitorOffOrStoppedHandsNothingOn() {
        monitor(false)
        // Created but not destroyed, with the monitor off, so the copy below must start nothing.
        val service = Robolectric.buildService(AutoDownloadService::class.java).create()
        copy("https://www.example.com/a.mp4")
        assertNull(shadowOf(app).nextStartedActivity)
        monitor(true)
        // After destroy the static instance is null, and a copy with the monitor on still starts
        // nothing.
        service.destroy()
        assertNull(AutoDownloadService.instance)
        copy("https://www.example.com/b.mp4")
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
