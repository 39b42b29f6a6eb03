/*
 * Changes the download settings through preferences or the Settings screen and checks what the
 * download engine then does against DownloadTestServer. applySettings commits the preference edits
 * and runs DownloadConfigLoadTask. Each test then polls with until for the manager's config or the
 * Fetch configuration before going on, so downloads start under the new values. The network type
 * is set through Robolectric's ConnectivityManager shadow, and Wi-Fi's arrival is announced by
 * calling the registered network callbacks directly. The server's slow flag keeps downloads
 * running long enough for queued and downloading states to be seen.
 */
package com.code.app.downloader.manager

import android.app.Notification
import android.app.NotificationManager
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.EditText
import androidx.preference.Preference
import androidx.preference.TwoStatePreference
import androidx.preference.PreferenceManager
import com.code.app.R
import com.code.app.downloader.DownloadTestServer
import com.code.app.downloader.model.DownloadStatus
import com.code.app.view.download.openDownloadsTab
import com.code.app.view.download.pasteAndDownload
import com.code.app.view.download.tapInSheet
import com.code.app.view.more.settings.SettingsActivity
import httpdownload.HttpClientDownloader
import holders.RegexMatch
import java.io.File
import downloadmode.DownloaderMode
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tasks.DownloadConfigLoadTask

/** The download settings reach the engine (one download at a time, Wi-Fi only, parallel ranges, speed limit, allowed hosts, user agent, notifications). */
@RunWith(RobolectricTestRunner::class)
class DownloadConfigTest {
    private val web = DownloadTestServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The ConnectivityManager shadow sets the active network and exposes the registered callbacks.
     */
    private val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    @After
    fun tearDown() = web.close()

    /** Saves [edit] to the settings and applies them as the Settings screen does on a change. */
    private fun applySettings(edit: (SharedPreferences.Editor) -> Unit) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().also(edit).commit()
        // RegexMatch gets the app's resources, preferences and the manager; the task is run on
        // download_config.json in the files directory.
        DownloadConfigLoadTask().apply { owner = RegexMatch(app.resources, prefs, app, web.manager, 4) }
            .execute(File(app.filesDir, "download_config.json"))
    }

    /**
     * A connected network of the given type, marked available, with subtype 0.
     */
    private fun network(type: Int) = connectivity.setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
    )

    @Test
    fun pastedVideoImageAndStreamDownloadOnTheDefaultNetwork() {
        // The host's device is on mobile data: only "Download over Wi-Fi only" holds a download for Wi-Fi.
        val fragment = openDownloadsTab()
        // A video, an image and a stream, each awaited to completion before the next link is
        // pasted.
        for (path in listOf("/file/m.mp4", "/file/p.jpg", "/hls/index.m3u8")) {
            pasteAndDownload(web, fragment, web.server.url(path).toString())
            tapInSheet(R.string.label_download)
            web.await(DownloadStatus.COMPLETED, find = web.row(path))
        }
        // The .jpg path is served as image/jpeg, and the row keeps that type.
        assertEquals("image/jpeg", web.row("/file/p.jpg")()!!.mimeType)
    }

    @Test
    fun settingsLimitDownloadsToOneAtATimeOnWifiOnly() {
        // A metered mobile network comes first, so the Wi-Fi-only rule holds everything back.
        network(ConnectivityManager.TYPE_MOBILE)
        applySettings {
            it.putString(app.getString(R.string.pref_key_thread_count), "1")
            it.putBoolean(app.getString(R.string.pref_key_only_wifi), true)
        }
        // Both values must reach the engine before anything is queued; otherwise the first file
        // could start under the old settings.
        web.until("limit applied") { web.manager.getFetch().downloadManager.concurrentLimit == 1 && web.manager.config.onlyWifi }

        web.slow = true
        // The row lambdas read the queue only when called, so they can be built before the
        // downloads exist.
        val first = web.row("/file/1.bin")
        val second = web.row("/file/2.bin")
        web.enqueue("/file/1.bin", "1.bin")
        web.await(DownloadStatus.QUEUED, find = first)
        web.enqueue("/file/2.bin", "2.bin")
        web.await(DownloadStatus.QUEUED, find = second)
        // A stream waits for Wi-Fi too; its own limit of three is apart from the engine's.
        val stream = web.row("/hls/index.m3u8")
        web.enqueue("/hls/index.m3u8", "h.m3u8")
        web.await(DownloadStatus.QUEUED, find = stream)
        // A real 1.5 s wait, after which no file or stream request may have reached the server.
        Thread.sleep(1500)
        assertEquals("nothing starts on a metered network", listOf<String>(), web.requested.filter { it.startsWith("/file/") || it.startsWith("/hls/") })

        network(ConnectivityManager.TYPE_WIFI)
        // onAvailable is called on every registered callback to announce the new network.
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        web.await(DownloadStatus.DOWNLOADING, find = first)
        // With a limit of one and a slow body, the second file stays queued while the first
        // downloads.
        assertEquals(DownloadStatus.QUEUED, second()!!.status)
        // Unthrottled, all three complete; the stream is not held by the engine's limit of one.
        web.slow = false
        web.await(DownloadStatus.COMPLETED, find = first)
        web.await(DownloadStatus.COMPLETED, find = second)
        web.await(DownloadStatus.COMPLETED, find = stream)
    }

    @Test
    fun parallelSettingFetchesTheFileInRanges() {
        applySettings { it.putBoolean(app.getString(R.string.pref_key_parallel_download), true) }
        // The mode is polled, since the config task applies it after applySettings returns.
        web.until("parallel applied") { web.manager.getFetch().configuration.downloader.mode == DownloaderMode.PARALLEL }
        val file = web.enqueue("/file/p.bin", "p.bin")
        web.await(DownloadStatus.COMPLETED, find = web.row("/file/p.bin"))
        assertArrayEquals(web.body, file.readBytes())
        // Four 75000-byte ranges cover the 300000-byte body; sorted as strings, "150000" comes
        // before "75000", hence this order.
        assertEquals(
            listOf("bytes=0-74999", "bytes=150000-224999", "bytes=225000-299999", "bytes=75000-149999"),
            web.requested.filter { it.startsWith("/file/p.bin ") }.map { it.substringAfter(" ") }.sorted()
        )
    }

    @Test
    fun speedLimitAndAllowedHostsSetInSettingsApplyToTheDownloadsTab() {
        val link = web.server.url("/file/s.mp4")
        val allowed = link.newBuilder().host("127.0.0.1").build().toString()
        val other = link.newBuilder().host("localhost").build().toString()
        // Settings: "Limit download speed" on, and the allowed hosts editor takes a link's host.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val screen = settings.supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsActivity.SettingsFragment
        // performClick on the two-state preference turns the speed limit on.
        screen.findPreference<TwoStatePreference>(app.getString(R.string.pref_key_speed_limit))!!.performClick()
        screen.findPreference<Preference>(app.getString(R.string.pref_key_limit_host_list))!!.performClick()
        // Clicking the host list preference opened the editor dialog; the link added there is
        // stored as its host alone, as the check below shows.
        val editor = ShadowDialog.getLatestDialog()
        editor.findViewById<EditText>(R.id.et_url).setText(allowed)
        editor.findViewById<View>(R.id.btn_add).performClick()
        web.until("settings applied") {
            web.manager.config.limitHostList == listOf("127.0.0.1") && web.manager.getFetch().configuration.downloader.speedLimit
        }

        // A link on another host is listed, but Download refuses it.
        val fragment = openDownloadsTab()
        pasteAndDownload(web, fragment, other)
        // The other host is refused before anything is queued: a toast appears and the queue stays
        // empty.
        assertEquals(app.getString(R.string.msg_url_not_supported), ShadowToast.getTextOfLatestToast())
        assertTrue(web.manager.downloadQueue.isEmpty())

        // The allowed host's file downloads, written no faster than the limit allows.
        val presenter = pasteAndDownload(web, fragment, allowed)
        // The request count before the tap, so the wait below sees the new request.
        val asked = web.requested.size
        tapInSheet(R.string.label_download)
        web.until("download asked for") { web.requested.size > asked }
        // Timing starts once the request has reached the server.
        val started = System.currentTimeMillis()
        web.until("file written") { File(presenter.savedPath, "s.mp4").length() == web.body.size.toLong() }
        val elapsed = System.currentTimeMillis() - started
        // The least time is the body size over SPEED_LIMIT bytes per second, in ms, with 150 ms of
        // slack; e.g. the 300000 bytes at a limit of 100000 would take at least 2850 ms.
        assertTrue("$elapsed ms", elapsed >= web.body.size * 1000L / HttpClientDownloader.SPEED_LIMIT - 150)
        web.await(DownloadStatus.COMPLETED, find = web.row("/file/s.mp4"))
    }

    @Test
    fun userAgentIsSentAndNotificationsCanBeTurnedOff() {
        applySettings {
            it.putString(app.getString(R.string.pref_key_user_agent), "TestAgent/1")
            it.putBoolean(app.getString(R.string.pref_key_show_notification), false)
        }
        web.until("settings applied") { web.manager.config.userAgent == "TestAgent/1" && !web.manager.config.showNotification }
        // The slow body keeps the download running, so notifications can be checked mid-download.
        web.slow = true
        web.enqueue("/file/u.bin", "u.bin")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        web.await(DownloadStatus.DOWNLOADING, find = web.row("/file/u.bin"))
        // No notification while downloading, and none after completion below.
        assertEquals(listOf<Notification>(), notifications.allNotifications)
        web.slow = false
        web.await(DownloadStatus.COMPLETED, find = web.row("/file/u.bin"))
        // takeRequest returns the earliest request this test's server recorded, which belongs to
        // u.bin's download.
        assertEquals("TestAgent/1", web.server.takeRequest().getHeader("User-Agent"))
        assertEquals(listOf<Notification>(), notifications.allNotifications)
    }
}
