/*
 * Drives MainActivity's rewarded-ad screens under Robolectric by tapping More tab rows and dialog
 * buttons, then checks the reward manager's state. start sets the remote config, builds and
 * settles the activity, and reads the manager only after that. The first test follows one path
 * from a loaded ad through the granted gems to a gem purchase that turns the banner policy off.
 * The second fills the reward history by hand to reach the hourly limit, then the daily one.
 */
package com.code.app.view.main.reward

import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import app.premium.SelectorConfig
import com.code.app.R
import com.code.app.view.main.MainActivity
import com.code.app.view.main.remoteAppConfig
import com.code.app.view.more.MoreTabFragment
import com.code.app.view.more.openDrawer
import com.code.app.view.more.tap
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** A rewarded ad gives gems, gems buy ad-free days, the daily and hourly limits hold. */
@RunWith(RobolectricTestRunner::class)
class RewardTest {
    private lateinit var activity: MainActivity
    private lateinit var manager: RewardManager

    @After
    fun reset() {
        // Keeps this test's cached SelectorConfig from reaching the next test.
        SelectorConfig.cachedConfig = null
    }

    @Before
    fun start() {
        // The remote config offers rewarded ads: the More tab shows its "Watch an ad" row.
        remoteAppConfig("""{"rwdBis":"rwd","rewardedAdSources":["admob"]}""")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        manager = activity.rewardAdManager.get()
    }

    /**
     * Twenty rounds of 200 ms looper time, each with a 10 ms real sleep, give 4 s of looper time
     * in all; the sleeps let work on other threads post back.
     */
    private fun settle() = repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(10) }
    private fun adReady() = activity.adManager.get().getRewardedAd().get().loader.makeAvailable(Any())
    private fun positive() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    private fun more() = activity.supportFragmentManager.fragments.first { it is MoreTabFragment } as MoreTabFragment

    @Test
    fun watchingAnAdGivesGemsAndGemsBuyAdFreeDays() {
        adReady()
        openDrawer(activity)
        tap(more(), R.string.plus_account)
        settle()
        positive()
        settle()
        assertEquals(manager.config.gemsPerReward, manager.getReward().gems)
        assertTrue(manager.getReward().firstUsedAt > 0)
        assertTrue(activity.supportFragmentManager.fragments.any { it is CongratulationFragment })
        // The reward event carries the installation id fetched at start.
        val id = activity.getSharedPreferences("platform_installation", 0).getString("fid", null)
        // Only the latest FirebaseAnalytics log line is checked, so another analytics line logged
        // after the reward would hide the event.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").last().msg.contains("installation_id=$id"))
        // The saved file reads back the same gems.
        assertEquals(manager.config.gemsPerReward, manager.loadReward().gems)

        // The expected balance below is 1000 minus the first buy item's value, e.g. 1000 − 300 =
        // 700 for a 300-gem item.
        manager.getReward().gems = 1000
        val banner = activity.adManager.get().apply { adConfig.bannerUnits.add("banner") }.getBannerAd().get()
        assertTrue(banner.policy.isEnabled())
        openDrawer(activity)
        tap(more(), R.string.reward_my_gems)
        settle()
        val profile = activity.supportFragmentManager.fragments.first { it is RewardProfileFragment }
        // The buy button is found by position: it must stay the fourth child of the profile's root
        // LinearLayout, or the cast fails.
        val buy = (profile.requireView() as LinearLayout).getChildAt(3) as Button
        buy.performClick()
        positive()
        settle()
        val item = manager.config.buyItems.first()
        assertEquals(1000 - item.value.toInt(), manager.getReward().gems)
        // 86400000 ms is one day; requiring only item.days minus one, e.g. more than 6 days for a
        // 7-day item, leaves a day of slack.
        assertTrue(manager.getReward().getRemainTime() > (item.days - 1) * 86400000L)
        // While the bought days run, ads are off.
        assertFalse(banner.policy.isEnabled())
    }

    @Test
    fun dailyAndHourlyLimitsStopTheAd() {
        adReady()
        // Android's clock (DateUtils.isToday) is set to the wall clock the app stamps rewards with.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val now = System.currentTimeMillis()
        manager.getReward().firstUsedAt = now
        // Exactly maxPerHour rewards stamped at this instant reach the hourly limit, so the tap
        // must end at a dialog.
        manager.getReward().todayRewards = ArrayList(List(manager.config.maxPerHour) { now })
        openDrawer(activity)
        tap(more(), R.string.plus_account)
        settle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // maxPerDay rewards 1 ms old, with the hourly limit lifted to Int.MAX_VALUE, leave only
        // the daily limit able to block, so no gems arrive and the ad stays loaded.
        manager.getReward().todayRewards = ArrayList(List(manager.config.maxPerDay) { now - 1 })
        manager.config.maxPerHour = Int.MAX_VALUE
        openDrawer(activity)
        tap(more(), R.string.plus_account)
        settle()
        assertEquals(0, manager.getReward().gems)
        assertTrue(activity.adManager.get().getRewardedAd().get().loader.isLoaded())
    }
}
