package com.code.app.downloader.manager

import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.preference.PreferenceManager
import com.code.app.R
import com.code.app.downloader.DownloadTestServer
import com.code.app.downloader.model.DownloadStatus
import holders.RegexMatch
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import tasks.DownloadConfigLoadTask

/** Job 8: the download settings reach the engine (one download at a time, Wi-Fi only). */
@RunWith(RobolectricTestRunner::class)
class DownloadConfigTest {
    private val web = DownloadTestServer()
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    @After
    fun tearDown() = web.close()

    private fun network(type: Int) = connectivity.setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
    )

    @Test
    fun settingsLimitDownloadsToOneAtATimeOnWifiOnly() {
        network(ConnectivityManager.TYPE_MOBILE)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putString(app.getString(R.string.pref_key_thread_count), "1")
            .putBoolean(app.getString(R.string.pref_key_only_wifi), true).commit()
        // As the Settings screen does on a change: read the stored config, copy the settings, save, apply.
        DownloadConfigLoadTask().apply { owner = RegexMatch(app.resources, prefs, app, web.manager, 4) }
            .execute(File(app.filesDir, "download_config.json"))
        web.until("limit applied") { web.manager.getFetch().downloadManager.concurrentLimit == 1 && web.manager.config.onlyWifi }

        web.slow = true
        web.enqueue("/file/1.bin", "1.bin")
        web.enqueue("/file/2.bin", "2.bin")
        val first = web.row("/file/1.bin")
        val second = web.row("/file/2.bin")
        web.await(DownloadStatus.QUEUED, find = second)
        Thread.sleep(1500)
        assertEquals("nothing starts on a metered network", listOf<String>(), web.requested.filter { it.startsWith("/file/") })

        network(ConnectivityManager.TYPE_WIFI)
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        web.await(DownloadStatus.DOWNLOADING, find = first)
        assertEquals(DownloadStatus.QUEUED, second()!!.status)
        web.slow = false
        web.await(DownloadStatus.COMPLETED, find = first)
        web.await(DownloadStatus.COMPLETED, find = second)
    }
}
