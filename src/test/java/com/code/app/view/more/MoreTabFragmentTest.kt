package com.code.app.view.more

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.more.MoreMenuItem
import app.premium.SelectorConfig
import com.code.app.R
import com.code.app.view.main.MainActivity
import com.code.app.view.more.apps.MoreAppListActivity
import com.code.app.view.more.settings.SettingsActivity
import com.code.domain.app.model.App
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import prefs.PreferencesProvider

/** Job 14: the More tab's rows and toolbar, tapped as the user does. */
@RunWith(RobolectricTestRunner::class)
class MoreTabFragmentTest {
    private lateinit var activity: MainActivity
    private lateinit var more: MoreTabFragment

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(3000)
        more = activity.supportFragmentManager.fragments.first { it is MoreTabFragment } as MoreTabFragment
    }

    @After
    fun reset() {
        SelectorConfig.cachedConfig = null
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Suppress("UNCHECKED_CAST")
    private fun rows(): List<MoreMenuItem> = more.viewModel.reset.value as List<MoreMenuItem>

    private fun click(titleRes: Int): Intent? {
        val pos = rows().indexOfFirst { it.titleRes == titleRes }
        assertTrue("row $titleRes missing", pos >= 0)
        more.adapter.itemClickListener!!.onItemClick(more.adapter, more.requireView(), pos)
        idle(500)
        return shadowOf(activity).nextStartedActivity
    }

    private fun menu(id: Int): Intent? {
        (more.binding.F_3 as Toolbar).menu.performIdentifierAction(id, 0)
        idle(100)
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun rowsAndToolbarStartTheirScreens() {
        assertTrue(rows().first().title!!.contains("26.1.6"))
        assertEquals("market://details?id=" + activity.packageName, click(R.string.rate_5_star)!!.dataString)
        assertTrue(click(R.string.send_support_feedback) != null)
        assertEquals(SettingsActivity::class.java.name, menu(R.id.action_settings)!!.component!!.className)
        assertTrue(menu(R.id.action_share) != null)

        // Site link and the more-apps list appear once the config names them.
        SelectorConfig.appConfig.site = "https://example.org/"
        SelectorConfig.appConfig.apps = arrayListOf(App().apply { name = "Other"; packageName = "org.example.other" })
        more.populateMenuItems()
        idle(100)
        assertEquals("https://example.org/", click(R.string.txt_facebook)!!.dataString)
        assertEquals(MoreAppListActivity::class.java.name, click(R.string.latest_version)!!.component!!.className)

        // The version row opens the update sheet; remove ads opens the premium sheet when ibsub is on.
        click(R.string.more_releases)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        SelectorConfig.appConfig.ibsub = true
        click(R.string.remove_ads)
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing && sheet.findViewById<View>(2131361969) != null)
    }

    @Test
    fun nightModeToggleStoresTheChoice() {
        val key = activity.getString(R.string.pref_key_night_mode_enabled)
        val prefs = PreferencesProvider.getDefault(activity)!!
        val before = prefs.getBoolean(key, false)
        menu(R.id.action_night_mode)
        assertEquals(!before, prefs.getBoolean(key, false))
    }
}
