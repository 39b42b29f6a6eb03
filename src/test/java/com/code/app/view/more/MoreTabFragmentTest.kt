/*
 * Shared helpers open MainActivity's drawer and find and tap More tab rows by their on-screen
 * titles; the reward test imports them too. Every helper advances the paused main looper by hand
 * with idleFor, since posted work runs only when the looper is idled. tap returns the next intent
 * Robolectric recorded, so each tap's result must be read before the next tap. The test class
 * checks each row and toolbar action, then changes SelectorConfig at run time to add the link rows
 * and drop one again.
 */
package com.code.app.view.more

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.core.view.children
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.premium.SelectorConfig
import com.code.app.R
import com.code.app.view.download.DownloadListFragment
import com.code.app.view.main.MainActivity
import com.code.app.view.main.dropOpenActivities
import com.code.app.view.main.reward.RewardProfileFragment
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
import org.robolectric.shadows.ShadowToast
import prefs.PreferencesProvider

/** Opens MainActivity's drawer with the Downloads toolbar's menu button; Robolectric draws no frames, so computeScroll slides it. */
fun openDrawer(activity: MainActivity) {
    val toolbar = (activity.supportFragmentManager.fragments.first { it is DownloadListFragment } as DownloadListFragment).binding.toolbar
    val drawer = activity.binding.drawerLayout as DrawerLayout
    // Ten rounds of 50 ms looper time, each followed by computeScroll, give half a second of slide
    // per call.
    val slide = { repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); drawer.computeScroll() } }
    slide() // a drawer that a tap closed ends its slide first
    toolbar.children.first { it is ImageButton }.performClick()
    slide()
    assertTrue(drawer.isDrawerOpen(GravityCompat.START))
}

/** The titles of the More tab's rows on screen, the list scrolled from top to bottom. */
fun titles(more: MoreTabFragment): List<String> {
    val list = more.binding.e as RecyclerView
    // Each row is scrolled into view before it is read, since a RecyclerView only has holders for
    // rows it laid out; a row without more_item_title fails with a NullPointerException.
    return (0 until list.adapter!!.itemCount).map { pos -> row(list, pos).findViewById<TextView>(R.id.more_item_title).text.toString() }
}

private fun row(list: RecyclerView, pos: Int): View {
    list.scrollToPosition(pos)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    // A row that is not laid out gives a null holder, which !! turns into a NullPointerException;
    // the 50 ms idle first runs what the scroll posted.
    return list.findViewHolderForAdapterPosition(pos)!!.itemView
}

/** Taps the More tab's row titled [titleRes] on screen; the activity it started, if any. */
fun tap(more: MoreTabFragment, titleRes: Int): Intent? {
    val activity = more.requireActivity()
    // Matched by prefix, as a title may carry more text after the string, like the releases row;
    // with several matches the first one is tapped.
    val pos = titles(more).indexOfFirst { it.startsWith(activity.getString(titleRes)) }
    assertTrue("row ${activity.getString(titleRes)} missing from ${titles(more)}", pos >= 0)
    row(more.binding.e as RecyclerView, pos).performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    // Robolectric hands out started intents in order and removes each; an intent an earlier tap
    // left unread would come back here instead of this tap's, and null means none was started.
    return shadowOf(activity).nextStartedActivity
}

/** The More tab's rows and toolbar, tapped on screen as the user does. */
@RunWith(RobolectricTestRunner::class)
class MoreTabFragmentTest {
    private lateinit var activity: MainActivity
    private lateinit var more: MoreTabFragment

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Three seconds of looper time let the activity's startup work run before the More tab is
        // looked up.
        idle(3000)
        more = activity.supportFragmentManager.fragments.first { it is MoreTabFragment } as MoreTabFragment
    }

    @After
    fun reset() {
        SelectorConfig.cachedConfig = null
        // The default night mode is process-wide, so the night-mode toggle would otherwise reach
        // later tests' activities.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun menu(id: Int): Intent? {
        (more.binding.F_3 as Toolbar).menu.performIdentifierAction(id, 0)
        idle(100)
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun rowsAndToolbarStartTheirScreens() {
        openDrawer(activity)
        val titles = titles(more)
        assertTrue(titles.toString(), titles.first().startsWith(activity.getString(R.string.more_releases) + " 26.1.6"))
        for (row in listOf(R.string.rate_5_star, R.string.remove_ads, R.string.send_support_feedback, R.string.chromecast_support,
                R.string.txt_whats_new, R.string.reward_my_gems)) assertTrue(titles.toString(), activity.getString(row) in titles)

        val storePage = "market://details?id=com.videodownloader.twitchvoddownloader.downloadtwitchvideo"
        assertEquals(storePage, tap(more, R.string.rate_5_star)!!.dataString)
        assertEquals(storePage, tap(more, R.string.txt_whats_new)!!.dataString)
        assertTrue(tap(more, R.string.send_support_feedback) != null)
        // This row starts no activity in the test; it ends in the billing-unavailable toast
        // checked next.
        tap(more, R.string.chromecast_support)
        assertEquals(activity.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast())
        tap(more, R.string.reward_my_gems)
        assertTrue(activity.supportFragmentManager.fragments.any { it is RewardProfileFragment })
        assertEquals(SettingsActivity::class.java.name, menu(R.id.action_settings)!!.component!!.className)
        assertTrue(menu(R.id.action_share) != null)

        // Site and Facebook links and the more-apps list appear once the config names them.
        SelectorConfig.appConfig.site = "https://example.org/"
        SelectorConfig.appConfig.facebookUrl = "https://example.org/fb"
        SelectorConfig.appConfig.apps = arrayListOf(App().apply { name = "Other"; packageName = "org.example.other" })
        more.populateMenuItems()
        idle(100)
        // The row titled txt_facebook opens the site link, not facebookUrl.
        assertEquals("https://example.org/", tap(more, R.string.txt_facebook)!!.dataString)
        // The row titled latest_version opens the list of the config's apps.
        assertEquals(MoreAppListActivity::class.java.name, tap(more, R.string.latest_version)!!.component!!.className)
        // The Facebook row does nothing once a newer config drops its link.
        SelectorConfig.appConfig.facebookUrl = null
        // The row is still listed, since tap asserts it is found, but its tap now starts no
        // activity.
        assertEquals(null, tap(more, R.string.txt_user_list))

        // The version row opens the update sheet; remove ads opens the premium sheet when ibsub is on.
        tap(more, R.string.more_releases)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Dismissed so that the next latest-dialog check sees the sheet that remove ads opens.
        ShadowDialog.getLatestDialog().dismiss()
        SelectorConfig.appConfig.ibsub = true
        tap(more, R.string.remove_ads)
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing && sheet.findViewById<View>(2131361969) != null)
    }

    @Test
    fun nightModeToggleStoresTheChoice() {
        // The recreated screen makes the stored mode global.
        dropOpenActivities()
        val key = activity.getString(R.string.pref_key_night_mode_enabled)
        val prefs = PreferencesProvider.getDefault(activity)!!
        val before = prefs.getBoolean(key, false)
        menu(R.id.action_night_mode)
        // A missing key reads as false both times, so the toggle must flip whatever was stored.
        assertEquals(!before, prefs.getBoolean(key, false))
    }
}
