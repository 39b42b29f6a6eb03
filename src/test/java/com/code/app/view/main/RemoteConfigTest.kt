/*
 * remoteAppConfig, also used by WebSignInTest, stores a JSON string as the fetched app_config
 * value, activates it and drops SelectorConfig's cache, so the next start parses the new JSON. The
 * tests cover three cases. A forced-update dialog whose positive button opens a store page for
 * this package. A promotion that shows on the third launch and records its id and the tap. A saved
 * only-Wi-Fi preference that reaches DownloadManager3's config on first open. launch builds
 * MainActivity and settles for 30 rounds so config loading and dialogs finish before assertions.
 */
package com.code.app.view.main

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.platform.PlatformApp
import app.premium.SelectorConfig
import app.remoteconfig.RemoteSettingsComponent
import com.code.app.R
import com.code.app.downloader.manager.DownloadManager3
import app.di.DiComponent
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import prefs.PreferencesProvider

/** Makes [json] the fetched and active remote app config; the next start loads it. */
fun remoteAppConfig(json: String) {
    // The default settings come from the RemoteSettingsComponent registered with PlatformApp.
    val settings = (PlatformApp.getInstance().get(RemoteSettingsComponent::class.java) as RemoteSettingsComponent).getDefault()
    settings.setFetchedValues(mapOf("app_config" to json))
    // activate runs after the values are set, so the next read sees this JSON as active.
    settings.activate()
    // SelectorConfig keeps its parsed config; clearing it makes the next reader parse the new
    // JSON.
    SelectorConfig.cachedConfig = null
}

/** The remote config's forced update and promotion, and the first-open download defaults. */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun reset() {
        SelectorConfig.cachedConfig = null
    }

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 30 rounds of 200 ms fake time with 10 ms real sleeps: about 6 s of fake time for the
        // config load and any dialog.
        settle(30)
        return activity
    }

    private fun texts(view: android.view.View): List<String> = when (view) {
        is android.widget.TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun settle(times: Int) = repeat(times) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(10) }

    @Test
    fun forcedUpdateDialogOpensTheStore() {
        remoteAppConfig("""{"forceUpdate":true,"forceUpdateVersion":26010700,"versionName":"27.0","updateTitle":"New version","forceUpdateCancellable":false,"showRating":false}""")
        val activity = launch()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The config's updateTitle is "New version"; the dialog's text is matched by that prefix.
        assertTrue(texts(dialog.window!!.decorView).any { it.startsWith("New version") })
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(1)
        // The positive button starts an activity whose data ends with id= and the package name, a
        // store page for this app.
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.endsWith("id=" + activity.packageName))
    }

    @Test
    fun promotionShowsFromSecondLaunchAndRecordsTheTap() {
        remoteAppConfig("""{"showRating":false,"promotion":{"id":"p1","title":"Try this","message":"m","link":"https://example.org/p"}}""")
        // The launch count must be above 1 when the promotion is checked: not before the third start.
        launch()
        launch()
        // After two launches the latest dialog is not an AlertDialog, so no promotion has shown
        // yet.
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog)
        val activity = launch()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(1)
        val prefs = PreferencesProvider.getDefault(activity)
        // The tap records the promotion's id and an interaction flag in the default preferences.
        assertEquals("p1", prefs.getString("LAST_PROMOTION_PREF_KEY", null))
        assertTrue(prefs.getBoolean("LAST_PROMOTION_INTERACT_PREF_KEY", false))
        // The link is started through the application, so it is read from the application's shadow
        // and not the activity's.
        assertEquals("https://example.org/p", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun firstOpenAppliesSavedDownloadSettingsOnce() {
        val prefs = PreferencesProvider.getDefault(app)
        // Written with commit before the first launch, so the first-open step can read it.
        prefs.edit().putBoolean(app.getString(R.string.pref_key_only_wifi), true).commit()
        val activity = launch()
        val manager = DiComponent.of(activity)!!.component().downloadManager().get() as DownloadManager3
        // Polls for up to 50 more settle rounds, stopping once onlyWifi is true; the assert that
        // follows reports it if it never gets there.
        repeat(50) { if (!manager.config.onlyWifi) settle(1) }
        assertTrue(manager.config.onlyWifi)
        // key_first_open reads true when it is unset, so false proves the first-open step ran and
        // recorded itself, which keeps it from applying again.
        assertFalse(prefs.getBoolean("key_first_open", true))
    }
}
