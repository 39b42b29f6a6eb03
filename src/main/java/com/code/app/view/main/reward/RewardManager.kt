/*
 * Tracks rewarded-ad use and gates new rewards by a daily and an hourly cap from config. The
 * Reward record is loaded lazily from the rw.so file in filesDir through getReward and cached in
 * the reward field. saveReward writes the record back and refreshes that cache. requestReward
 * checks both caps and stamps the first use. It then shows a loaded rewarded ad at once, or shows
 * a loading dialog while the ad loads.
 */
package com.code.app.view.main.reward

import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.code.app.R
import com.code.app.view.main.reward.model.Reward
import com.code.app.view.main.reward.model.RewardConfig
import com.code.domain.logic.model.AppAssets
import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import com.adsource.lib.AdManager
import com.google.gson.Gson
import base.NavigatorHolder
import app.ads.AppMediator
import common.DialogUtils
import loading.showLoadingDialog
import app.task.ActionRunner
import actions.LoadingCancelAction
import app.downloader.query.DownloadQueryHandler
import app.download.DownloadQueryFunction
import handler.RewardedAdCallback
import items.DownloadItem as DownloadItemTask
import state.ViewState

class RewardManager(
    val context: Context,
    val adManager: AdManager,
    val gson: Gson,
    val assets: AppAssets,
    val navigator: NavigatorHolder
) {
    /**
     * Cache for getReward; stays null until the first getReward or saveReward call.
     */
    @JvmField
    var reward: Reward? = null
    /**
     * Supplies maxPerDay and maxPerHour, which are compared against the count of today's reward
     * timestamps.
     */
    var config: RewardConfig = RewardConfig()
    /**
     * Sent as installation_id in the user_rewarded analytics event.
     */
    var installationId: String = ""
    val rewardedStatus = MutableLiveData<Boolean>()

    fun getReward(): Reward {
        // The load happens once. Later calls reuse the same object, so changes made to it, such as
        // firstUsedAt, are seen by every caller.
        if (reward == null) reward = loadReward()
        return reward!!
    }

    fun isHourlyLimitReached(): Boolean {
        val calendar = Calendar.getInstance().apply {
            time = Date(System.currentTimeMillis())
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
        }
        // Minutes and seconds are zeroed, so at 14:37:12 the window starts at 14:00:00 and ends
        // one hour later. Only today's timestamps inside that window count against maxPerHour.
        val start = calendar.timeInMillis
        val end = start + 3600000
        return filterTodayRewards(getReward()).count { it in start until end } >= config.maxPerHour
    }

    fun showRewardIntro(activity: FragmentActivity, callback: () -> Any?) {
        // 2132017165 is the dialog style resource
        DialogUtils.showDialog(activity, 2132017165, ActionRunner(2, callback))
        // A firstUsedAt of 0 means no use has been recorded yet. The stamp is set in memory before
        // RewardProfileTask is launched.
        if (getReward().firstUsedAt == 0L) {
            getReward().firstUsedAt = System.currentTimeMillis()
            activity.lifecycleScope.launch { RewardProfileTask(this@RewardManager)() }
        }
    }

    fun showRewardProfile(activity: FragmentActivity) {
        val sfm = activity.supportFragmentManager
        val name = RewardProfileFragment::class.java.name
        
        val fragment = sfm.fragmentFactory.instantiate(Fragment::class.java.classLoader!!, name).apply {
            arguments = Bundle()
        }
        
        navigator.showFragment(sfm, fragment)
    }

    /**
     * Loads reward data from encrypted storage.
     */
    fun loadReward(): Reward {
        val assetTool = assets
        var parsedReward = Reward()

        val file = File(context.filesDir, "rw.so")
        if (file.exists()) {
            try {
                val encryptedJson = file.readText()
                val decryptedJson = AppMediator.decryptAes(
                    encryptedJson,
                    assetTool.getString("rwp"),
                    assetTool.getString("rws")
                )

                // A null result from Gson falls back to a new Reward. Any read, decrypt or parse
                // failure calls AppMediator.clearCache and keeps the default Reward.
                parsedReward = gson.fromJson(decryptedJson, Reward::class.java) ?: Reward()
            } catch (th: Throwable) {
                AppMediator.clearCache()
            }
        }

        // Ensure the "Today" list is filtered correctly on the object we just loaded
        parsedReward.todayRewards = ArrayList(filterTodayRewards(parsedReward))
        return parsedReward
    }

    fun showRewardedAd(activity: FragmentActivity, adUnit: ViewState) {
        val adSource = adUnit.source
        // Nothing is shown when the ad is not loaded or when the activity is finishing or
        // destroyed.
        if (!adSource.isLoaded() || activity.isFinishing || activity.isDestroyed) return

        val pending = AtomicBoolean()
        pending.set(true)
        val listener = RewardEarnedListener(pending, this, activity, adUnit.adUnitId)

        try {
            val ad = adSource.getAd(adUnit.adUnitId)
            ad?.show(activity, RewardedAdCallback(listener, ad.adInfo().unitId), null)
        } catch (th: Throwable) {
        }
    }

    fun requestReward(activity: FragmentActivity, onShow: () -> Any?) {
        // dialog style resource
        val dialogTheme = 2132017165

        // The daily cap is checked before the hourly one. With maxPerDay 5 and five timestamps
        // today, the daily dialog shows even if the hourly cap is also reached.
        if (filterTodayRewards(getReward()).size >= config.maxPerDay) {
            DialogUtils.showDialog(activity, dialogTheme, DownloadQueryHandler(10, this, activity))
            return
        }

        if (isHourlyLimitReached()) {
            DialogUtils.showDialog(activity, dialogTheme, DownloadQueryFunction(20))
            return
        }

        if (getReward().firstUsedAt == 0L) {
            getReward().firstUsedAt = System.currentTimeMillis()
            activity.lifecycleScope.launch { RewardLimitTask(this@RewardManager)() }
        }

        // A loaded ad is shown directly. Otherwise a cancellable loading dialog appears, and one
        // pending flag is shared by LoadingCancelAction and the load callback. onShow is passed on
        // only in this branch.
        val adUnit = adManager.rewardedAdUnit().get()
        if (adUnit.source.isLoaded()) {
            showRewardedAd(activity, adUnit)
        } else {
            val pending = AtomicBoolean()
            pending.set(true)

            val message = activity.getString(R.string.ad_loading_rewarded)
            val cancelText = activity.getString(2131951692)
            activity.showLoadingDialog(
                2131886088,
                message,
                true,
                cancelText,
                false,
                LoadingCancelAction(12, pending, activity)
            )

            adUnit.load(DownloadItemTask(pending, adUnit, this, activity, onShow, 2))
        }
    }

    /** Preloads the rewarded ad, so that a later requestReward can show it at once. */
    suspend fun loadRewardAd() {
        val adUnit = adManager.rewardedAdUnit().get()
        if (!adUnit.source.isLoaded()) adUnit.load {}
    }

    companion object {
        fun filterTodayRewards(reward: Reward): ArrayList<Long> {
            // Returns a new list holding only the timestamps that DateUtils.isToday accepts. The
            // Reward itself is not changed, and an empty list gives an empty result.
            return reward.todayRewards.filterTo(ArrayList()) { timestamp ->
                DateUtils.isToday(timestamp)
            }
        }
        fun saveReward(
            manager: RewardManager,
            rewardData: Reward
        ) {
            val assetTool = manager.assets

            // Old days are dropped and the cache is updated before writing. getReward therefore
            // returns this data even if encryption or the file write then fails, in which case
            // only AppMediator.clearCache is called.
            rewardData.todayRewards = ArrayList(filterTodayRewards(rewardData))
            manager.reward = rewardData

            try {
                val jsonString = manager.gson.toJson(rewardData, Reward::class.java)
                val encryptedString = AppMediator.encryptAes(
                    jsonString,
                    assetTool.getString("rwp"),
                    assetTool.getString("rws")
                )

                val file = File(manager.context.filesDir, "rw.so")
                file.writeText(encryptedString, Charsets.UTF_8)
            } catch (th: Throwable) {
                AppMediator.clearCache()
            }
        }
    }
}
