/*
 * Invoked as a plain () -> Unit, it runs one of three startup steps against MainActivity, chosen
 * by kind. Each branch hands off work that goes on after invoke returns: an external store
 * activity, a coroutine on the activity's lifecycleScope, or a DownloadConfigLoadTask fed from a
 * file in filesDir.
 */
package com.code.app.view.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.lifecycleScope
import com.adsource.lib.AdManager
import com.code.app.R
import com.code.app.downloader.manager.DownloadManager3
import app.di.DiComponent
import holders.RegexMatch
import java.io.File
import kotlinx.coroutines.launch
import tasks.DownloadConfigLoadTask
import app.ads.AppMediator
import app.premium.AdRemovalChecker
import app.premium.SelectorConfig

// kind 0 opens the store page, 1 applies the feed ad config, anything else runs the first-open setup
class MainStartupAction(val activity: MainActivity, val kind: Int) : () -> Unit {
    override fun invoke() {
        val e = activity
        when (kind) {
            0 -> { if (e != null) { val uri = Uri.parse("market://details?id=com.videodownloader.twitchvoddownloader.downloadtwitchvideo")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                // NEW_TASK together with MULTIPLE_TASK and NEW_DOCUMENT opens the store in a task
                // of its own, and NO_HISTORY keeps it off the back stack once the user leaves it.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                // If no installed app handles the market scheme, the web store page is opened
                // instead; that second startActivity has no try of its own.
                try { e.startActivity(goToMarket) } catch (ex: ActivityNotFoundException) {
                    val webUri = Uri.parse("https://play.google.com/store/apps/details?id=com.videodownloader.twitchvoddownloader.downloadtwitchvideo")
                    e.startActivity(Intent(Intent.ACTION_VIEW, webUri))
                } } }
            1 -> { val adManager = (e.adManager.get() as AdManager)
                if (adManager.isAdFree(false)) {
                    val feedConfig = (e.adManager.get() as AdManager).feedAdConfig().get() as AdRemovalChecker
                    val cfg = SelectorConfig.appConfig
                    // Six values from SelectorConfig.appConfig are copied onto the feed config
                    // object before the AdFeedLoadTask coroutine is launched.
                    feedConfig.loaded = cfg.adFeedBigMedia
                    feedConfig.adCount = cfg.adFeedFirstItem
                    feedConfig.maxAdsPerSession = cfg.adFeedRotateNumber
                    feedConfig.rewarded = cfg.adCollapsibleBanner
                    feedConfig.showing = cfg.adCollapsibleSessionManaged
                    feedConfig.adIntervalMillis = cfg.adCollapsibleSessionManagedTimeout
                    e.lifecycleScope.launch { AdFeedLoadTask(e)() } } }
            else -> { if (e.preferences.get().getBoolean("key_first_open", true)) {
                    // Both flags are cleared with apply before the download manager is looked up.
                    // If the DI component or the manager is null, the method returns early, and
                    // this setup does not run again on later first-open checks.
                    e.preferences.get().edit().putBoolean("key_first_open", false).putBoolean(e.getString(R.string.preference_reset_data), false)
                        .apply(); val appComponent = DiComponent.of(e); if (appComponent == null) { return }; val downloadManager = appComponent.component().downloadManager().get() as DownloadManager3?
                    if (downloadManager == null) { return }; val applicationContext = e.applicationContext
                    val sharedPreferences = e.preferences.get() as SharedPreferences; val appContext = applicationContext.applicationContext
                    val task = DownloadConfigLoadTask(); task.owner = RegexMatch(applicationContext.resources, sharedPreferences, appContext, downloadManager, 4)
                    task.execute(File(applicationContext.filesDir, "download_config.json"))
                    AppMediator.logDebug() } } }
    }
}
