/*
 * Covers MainActivity's start, its drawer, a second launch after Back, and the night mode and
 * language chosen in Settings. Night mode is global in AppCompat, so dropOpenActivities runs
 * before the tests that change it, and reset puts the default back after each test. openSettings
 * taps the More tab's settings item and builds SettingsActivity from the intent that tap started.
 * It leaves setup to the caller, so main can be paused first. idle mixes fake time with short real
 * sleeps so work on other threads can post back.
 */
package com.code.app.view.main

import android.content.Context
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.TwoStatePreference
import com.code.app.MainApplication
import com.code.app.R
import com.code.app.view.more.MoreTabFragment
import com.code.app.view.more.openDrawer
import com.code.app.view.more.settings.SettingsActivity
import com.code.app.view.more.settings.chooseInList
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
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
import prefs.PreferenceUtils
import prefs.PreferencesProvider

/**
 * The default night mode reaches every open activity: those that earlier tests left open (never
 * destroyed) are dropped from AppCompat's list, as Robolectric cannot recreate them.
 */
internal fun dropOpenActivities() =
    (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()

/**
 * The app starts, MainActivity shows the Downloads tab and the drawer holds the More tab; it
 * starts up again after Back, and takes the dark mode and language chosen in Settings on return.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** The default night mode is global: later tests start without one. */
    @After
    fun reset() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)

    // Twenty rounds of 100 ms fake time, each with a 10 ms real sleep: about 2 s of fake time in
    // all.
    private fun idle() = repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10) }

    @Test
    fun startShowsDownloadsTabAndDrawerWithMoreTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()

        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        // The screen sets no support action bar; the title checked below comes from views in the
        // layout.
        assertNull(activity.supportActionBar)
        val texts = texts(activity.window.decorView)
        // texts skips views that are not VISIBLE, so these checks pass only for text actually
        // shown; the full list is the failure message.
        assertTrue(texts.toString(), texts.any { it.startsWith("Free space") })
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.app_name)))

        // The Downloads toolbar's menu button opens the drawer, which shows the More tab's rows.
        openDrawer(activity)
        val drawer = activity.binding.drawerLayout as DrawerLayout
        val more = activity.supportFragmentManager.fragments.first { it is MoreTabFragment }
        // The More tab's view sits below a direct child of the drawer, so the tab lives in the
        // drawer and not in the main content.
        assertTrue((more.requireView().parent as View).parent === drawer)
        assertTrue(texts(more.requireView()).any { it.startsWith(activity.getString(R.string.more_releases)) })
    }

    @Test
    fun reopenedAppRunsItsStartUpAgain() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // Back from the start screen must finish the activity, which the next line checks.
        first.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(first.get().isFinishing)
        // The first activity is driven to destroy, so the second is a fresh launch.
        first.pause().stop().destroy()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val prefs = activity.getSharedPreferences(PreferenceUtils.getPreferencesName(activity), Context.MODE_PRIVATE)
        // The launch counter in the app's named preferences counts both starts: 2 after the two
        // launches in this test.
        assertEquals(2, prefs.getInt("KEY_LAUNCH_COUNT", 0))
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
    }

    /** Opens Settings with the More tab's toolbar entry, as the user does; the screen is not yet set up. */
    private fun openSettings(main: MainActivity): ActivityController<SettingsActivity> {
        val more = main.supportFragmentManager.fragments.first { it is MoreTabFragment } as MoreTabFragment
        (more.binding.F_3 as Toolbar).menu.performIdentifierAction(R.id.action_settings, 0)
        // The SettingsActivity is built from the intent the tap recorded, so Settings opens with
        // exactly what the More tab sent.
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity)
    }

    // Masks uiMode to its night bits, giving UI_MODE_NIGHT_YES, UI_MODE_NIGHT_NO or
    // UI_MODE_NIGHT_UNDEFINED.
    private fun night(context: Context) = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

    @Test
    fun storedNightModeShowsWhenTheAppStartsAnew() {
        // Cleared first, so that applying night mode at start cannot try to recreate activities
        // that earlier tests left open.
        dropOpenActivities()
        val app = RuntimeEnvironment.getApplication()
        // commit rather than apply, so the value is written before the activity reads it.
        PreferencesProvider.getDefault(app)!!.edit().putBoolean(app.getString(R.string.pref_key_night_mode_enabled), true).commit()
        // A new process: AppCompat's default night mode is unspecified.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night(main))
        // The stored preference alone must set night mode, both in MainActivity and in Settings
        // opened from it.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night(openSettings(main).setup().get()))
    }

    @Test
    fun darkModeAndLanguageFromSettingsRecreateTheMainScreen() {
        dropOpenActivities()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val before = main.get()
        val settings = openSettings(before)
        // Main is paused and stopped before Settings is set up, as when Settings covers it.
        main.pause().stop()
        settings.setup()
        // A lambda rather than a value: the fragment is looked up each time, because a changed
        // setting may replace it.
        val fragment = { settings.get().supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsActivity.SettingsFragment }
        // performClick toggles the switch preference and stores it, as a tap would.
        fragment().findPreference<TwoStatePreference>(before.getString(R.string.pref_key_night_mode_enabled))!!.performClick()
        idle()
        // In the same visit, the language: Français.
        chooseInList(fragment().findPreference(before.getString(R.string.pref_key_language))!!, "fr")
        idle()
        settings.get().onBackPressedDispatcher.onBackPressed()
        // restart and resume bring main back as after Back from Settings; the changed night mode
        // and locale must make it recreate.
        main.restart().resume()
        idle()

        // A different instance proves main was recreated, not just resumed with its old
        // configuration.
        assertNotSame(before, main.get())
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night(main.get()))
        // chooseInList picked the entry with value "fr", so the new activity's first locale must
        // have that language.
        assertEquals("fr", main.get().resources.configuration.locales[0].language)
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
