/*
 * Runs the main screen: it sets up ads, billing, promotions and the drawer, turns incoming intents
 * into downloads, and tears that state down on destroy. initialize runs the startup steps and
 * delays promotion and billing onto the main looper. handleIntent pulls a link out of an intent
 * and calls startDownload, which keeps at most one DownloadPresenter alive. onResume and onPause
 * switch ads and the banner on and off. Activity and permission results go first to the handler
 * set through setResultHandler, and onDestroy releases ads, billing connection state and the SAF
 * session.
 */
package com.code.app.view.main

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Patterns
import androidx.core.net.toUri
import app.bridge.BoundAction
import androidx.core.view.GravityCompat
import androidx.databinding.DataBindingUtil
import androidx.drawerlayout.widget.DrawerLayout
import android.content.SharedPreferences
import billing.IabManager
import billing.ProductListProvider
import com.adsource.lib.AdManager
import com.adsource.lib.DefaultBannerAdDisplayView
import com.code.app.safhelper.ActivityResultHandler
import com.code.app.safhelper.SafHelper
import com.code.app.view.base.BaseActivity
import com.code.app.view.binding.DefaultDataBindingComponent
import com.code.app.view.download.AutoDownloadService
import com.code.app.view.download.DownloadListFragment
import com.code.app.view.download.DownloadPresenter
import com.code.app.view.main.reward.RewardAdManager
import com.code.data.scrapper.adblock.AdBlocker
import com.code.domain.logic.model.AppAssets
import app.util.AppUtils
import app.di.DiComponent
import config.AppConfigManager
import databinding.ActivityMainBinding
import dialog.DialogUtils
import java.util.Date
import java.util.regex.Pattern
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import list.ListHost
import prefs.PreferenceUtils
import promotion.PromotionManager
import storage.StorageActivity
import ui.ToastUtils

/**
 * Each manager is a dagger.Lazy, created on its first get(). The lateinit fields must be assigned
 * before any lifecycle method reads them, or they throw.
 */
open class MainActivity: BaseActivity(), ListHost, StorageActivity {

    lateinit var appConfigManager: dagger.Lazy<AppConfigManager>
    lateinit var promotionManager: dagger.Lazy<PromotionManager>


    lateinit var iabManager: dagger.Lazy<IabManager>


    lateinit var adManager: dagger.Lazy<AdManager>


    lateinit var rewardAdManager: dagger.Lazy<RewardAdManager>
    lateinit var preferences: dagger.Lazy<SharedPreferences>
    lateinit var appAssets: dagger.Lazy<AppAssets>
    lateinit var iabProductsProvider: dagger.Lazy<ProductListProvider>
    /**
     * Set through setResultHandler, asked first for activity and permission results, and cleared
     * in onDestroy.
     */
    private var activityResultHandler: ActivityResultHandler? = null
    /**
     * Stays null until initialize assigns it, so every other use is null-safe.
     */
    private var bannerAdView: DefaultBannerAdDisplayView? = null
    private var activeDownload: DownloadPresenter? = null
    /**
     * onBindingCreated must run before initialize, onResume or toggleDrawer read drawerLayout.
     */
    lateinit var binding: ActivityMainBinding

    companion object {
        /** Value of an int argument that was never set. */
        @JvmField
        val UNSET_FLAG = 0
    }

    override fun onBindingCreated(binding: ActivityMainBinding) {
        this.binding = binding
    }

    override fun configCallback(): (Any?, Any?) -> Any? = MainActivityAction(this, 0)

    override fun loadConfig(callback: (Any?, Any?) -> Any?) {
        appConfigManager.get().setUp(callback)
    }

    /** The launch intent held no link to download. */
    fun onIntentNotHandled() {
        showPromotion()
    }

    override fun openMenu() {
        toggleDrawer()
    }

    /** Connects billing (the body is BoundAction's billing kind), then sets up ads. */
    fun setupBilling() {
        BoundAction(0, this, MainActivity::class.java, "setupBilling", "setupBilling()V", 0, 4).invoke()
    }

    override fun setResultHandler(handler: ActivityResultHandler?) {
        activityResultHandler = handler
    }

    /**
     * Returns the same list when one is given, or a new empty list for null.
     */
    fun listOrEmpty(list: ArrayList<*>?): ArrayList<*> {
        return list ?: arrayListOf<Any>()
    }

    fun startDownload(url: String) {
        if (isFinishing || isDestroyed) return

        // Releases the previous presenter, so a second link replaces the first rather than running
        // beside it.
        activeDownload?.release()

        // If DiComponent.of returns null, activeDownload stays null and nothing is shown.
        activeDownload = DiComponent.of(this)?.createPresenter()
        activeDownload?.show(this, url, null)
    }

    fun showUpdateDialog() {
        val config = AppConfigManager.config
        // Title and message fall back to string resources when the config leaves them null; the
        // message formats versionName in.
        val title = config.updateTitle ?: getString(2131952438)
        val message = config.updateMessage ?: getString(2131952140, config.versionName)

        // Whether the dialog can be dismissed comes from forceUpdateCancellable. Its action opens
        // the store page.
        DialogUtils.showMessageDialog(
            this,
            2131886081,
            "$title\n\n$message",
            true,
            getString(2131951723),
            config.forceUpdateCancellable,
            ::showUpdateDialogAction
        )
    }

    private fun showUpdateDialogAction() {
        Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=$packageName".toUri()).also {
            startActivity(it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        data?.also {
            // Resolves the lazily provided billing manager
            iabManager.get()
        }
        // A handler that returns true consumes the result, and super is skipped.
        activityResultHandler?.also {
            if(it.handleResult(this, requestCode, resultCode, data)) return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        activeDownload?.release()
        activeDownload = null

        // Release every ad format that has configured units
        val ads = adManager.get()
        val controllers = ads.getAdControllers()
        val controllerCount = controllers.size
        for (index in 0 until controllerCount) {
            controllers[index].destroy(this)
        }
        val adConfig = ads.adConfig
        // A loader for a format is destroyed only when that format has configured units.
        // Interstitial units free both the main and secondary loaders.
        if (adConfig.appOpenUnits.isNotEmpty()) {
            ads.getAppOpenAd().get().loader.destroy()
        }
        if (adConfig.rewardedUnits.isNotEmpty()) {
            ads.getRewardedAd().get().loader.destroy()
        }
        if (adConfig.bannerUnits.isNotEmpty()) {
            ads.getBannerAd().get().loader.destroy()
        }
        if (adConfig.interstitialUnits.isNotEmpty()) {
            ads.getInterstitialAd().get().loader.destroy()
            ads.getSecondaryInterstitialAd().get().loader.destroy()
        }
        if (adConfig.nativeUnits.isNotEmpty()) {
            ads.getNativeAd().get().loader.destroy()
        }
        // Clearing controllers, listeners and loaded ads and resetting isInitialized leaves no ad
        // state from this activity for the next initialization.
        ads.getAdControllers().clear()
        ads.adListeners.clear()
        ads.loadedAds.clear()
        ads.isInitialized = false

        appConfigManager.get().tasks.cancel()

        val bannerView = bannerAdView
        if (bannerView != null) {
            // Errors from removing views are ignored so the rest of teardown still runs.
            try {
                bannerView.removeAllViews()
            } catch (e: Throwable) {
            }
            // Takes the banner's listener out of its ad manager's list, so the manager no longer
            // holds it.
            val listener = bannerView.adListener
            if (listener != null) {
                bannerView.adManager?.adListeners?.remove(listener)
            }
            bannerView.adListener = null
        }

        // Clears the flag and every listener and drops the connector after ending its service's
        // connection, so a later get() finds no connection state from this activity.
        val iab = iabManager.get()
        iab.isConnected = false
        iab.purchaseListener = null
        iab.productListener = null
        iab.subscriptionListener = null
        val connector = iab.connector
        if (connector != null) {
            val billingService = connector.K()
            billingService.i?.endConnection()
            billingService.b.clear()
            billingService.a_4.clear()
            billingService.c.clear()
        }
        iab.connector = null

        // The session lives on SafHelper, not on the activity, so it is released and cleared here.
        val session = SafHelper.session
        if (session != null) {
            session.delegate.release()
        }
        SafHelper.session = null

        activityResultHandler = null

        // super runs last, after every release above.
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent == null) return
        if (isFinishing || isDestroyed) return
        // Once state is saved, fragment transactions would throw, so the intent is ignored.
        if (supportFragmentManager.isStateSaved) return
        // The promotion is shown only when handleIntent returns false.
        if (handleIntent(intent))  return
        showPromotion()
    }

    override fun onPause() {
        super.onPause()

        bannerAdView?.setAdVisible(false)
        // onResume sets them active again.
        adManager.get().setAdsActive(false)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Permission results go to the handler as RESULT_OK with null data, whatever grantResults
        // holds.
        activityResultHandler?.also {
            if(it.handleResult(this, requestCode, Activity.RESULT_OK, null)) return
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()

        // Ads are set active only while the drawer is closed.
        if(!(binding.drawerLayout as DrawerLayout).isDrawerOpen(GravityCompat.START)) {
            adManager.get().setAdsActive(true)
        }

        try {

            // The service starts only when it has no instance. Any throwable is logged so that
            // resume goes on.
            if(AutoDownloadService.instance == null) {

                applicationContext.startService(Intent(applicationContext, AutoDownloadService::class.java))
            }
        } catch (e: Throwable) {
            app.logging.CrashReporter.logError()
        }

        bannerAdView?.attach(adManager.get())

        adManager.get().showAppOpenAd()
        adManager.get().getAppOpenAd().get().also {
            val helper = it.policy
            val adHandler = it.loader
            // The app-open ad loads only when its policy is enabled and nothing is loaded yet.
            if(if(helper.isEnabled()) !adHandler.isLoaded() else false) {
                if (helper.isEnabled()) {
                    adHandler.load(helper)
                }
            }

        }

    }

    /**
     * Returns true when the intent counts as handled, which suppresses the promotion. The "aid"
     * link and a link found inside text start a download but still return false, so onNewIntent
     * then shows the promotion as well.
     */
    fun handleIntent(intent: Intent?): Boolean {
        if (intent == null) return false

        when(intent.action) {

            Intent.ACTION_WEB_SEARCH,
            Intent.ACTION_SEARCH,
            Intent.ACTION_SEND,
            Intent.ACTION_VIEW -> {
                try {
                    // With no text or query extra, only the data URI is checked.
                    if (!intent.hasExtra(Intent.EXTRA_TEXT) && !intent.hasExtra(SearchManager.QUERY)) {
                        if (intent.data != null) {
                            intent.data?.also { uri ->

                                if ("aid" == uri.scheme) {

                                    // An "aid" URI starts a download only when its "url" parameter
                                    // is present and not empty. Either way it returns false.
                                    uri.getQueryParameter("url")?.also { original ->
                                        if(original.isNotEmpty()) {
                                            startDownload(original)
                                            return false
                                        }
                                    }

                                    return false
                                }

                                // The whole URI must match WEB_URL to start a download.
                                if (Patterns.WEB_URL.matcher(uri.toString()).matches()) {

                                    startDownload(uri.toString())
                                    return true
                                }
                            }
                        }

                        return false
                    }

                    // EXTRA_TEXT wins over QUERY when both are present.
                    var text = intent.getStringExtra(Intent.EXTRA_TEXT)
                    if (text == null) {
                        text = intent.getStringExtra(SearchManager.QUERY)
                    }
                    if (text != null) {

                        if (Patterns.WEB_URL.matcher(text).matches()) {
                            startDownload(text)
                            return true
                        }

                        val allMatches = ArrayList<String>()
                        // When the text is not itself a URL, every scheme-prefixed run is
                        // collected. Only the first match is used, and only if it also matches
                        // WEB_URL. Text with two links starts a download for the earlier one only.
                        val matcher = Pattern.compile(
                            "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?+-=\\\\.&]*)",
                            Pattern.CASE_INSENSITIVE
                        ).matcher(text)

                        while (matcher.find()) {
                            allMatches.add(text.substring(matcher.start(0), matcher.end(0)))
                        }

                        if (allMatches.isNotEmpty() && Patterns.WEB_URL.matcher(allMatches[0]).matches()) {
                            startDownload(allMatches[0])
                            return false
                        }
                    }
                } catch (e: Throwable) {
                    // Any failure is logged and a toast shown, and the method returns false.
                    app.logging.CrashReporter.logError()

                    ToastUtils.showToast(this, 2131951869)
                }

                return false
            }

            "action_download_completed" -> {
                // The item is focused only while the activity is live, the fragment is found by
                // tag and an id is present.
                val itemId = intent.getStringExtra("data_item_id")
                if (!isFinishing && !isDestroyed && !supportFragmentManager.isStateSaved) {
                    val fragment = supportFragmentManager.findFragmentByTag(getString(2131951991)) as? DownloadListFragment
                    if (fragment != null && itemId != null) {
                        fragment.focusItem(itemId)
                    }
                }

                // The extra is removed even when nothing was focused.
                intent.removeExtra("data_item_id")
                return true
            }

            "action_content_click",
            "action_download_list",
            "action_collection_list" -> return true
        }

        // Other actions count as handled only for "read_now".
        return intent.action == "read_now"
    }

    fun initialize() {
        DataBindingUtil.defaultComponent = DefaultDataBindingComponent()

        AdBlocker.init(applicationContext)

        if(!"twitch".contains("_kc")) {
            val rewardManager = rewardAdManager.get()
            GlobalScope.launch {
                rewardManager.loadRewardAd()
            }
        }

        // The promotion is posted one second later unless that string contains "twitch".
        if(!getString(2131952002).contains("twitch")) {
            Handler(Looper.getMainLooper()).postDelayed({
                showPromotion()
            }, 1000L)
        }

        bannerAdView = binding.adView as DefaultBannerAdDisplayView
        (binding.drawerLayout as DrawerLayout).addDrawerListener(
            MainDrawerListener(this)
        )
        getSharedPreferences(PreferenceUtils.getPreferencesName(this), Context.MODE_PRIVATE)
            .also {
                // The first launch reads 0 and stores 1.
                val launchCount = it.getInt("KEY_LAUNCH_COUNT", 0)
                it.edit()
                    .putInt("KEY_LAUNCH_COUNT", launchCount + 1)
                    .putLong("KEY_LAST_LAUNCH_DATE", System.currentTimeMillis())
                    .apply()
                // The rate prompt keeps the promotion's rule: never on the first launch.
                if (launchCount > 0) app.ui.dialog.RateDialog.showIfDue(this, AppConfigManager.config)
            }
        // First open: the default download settings (download_config.json) reach the manager.
        MainStartupAction(this, 2)()

        // Billing is set up 200 ms later, after the steps above.
        Handler(Looper.getMainLooper()).postDelayed({
            setupBilling()
        }, 200L)
    }

    fun showPromotion() {
        val manager = promotionManager.get()
        // The launch count defaults to 1 when missing and must exceed 1. The first launch, which
        // stores 1, never shows a promotion.
        if (!(isDestroyed or isFinishing)
            && getSharedPreferences(PreferenceUtils.getPreferencesName(this), Context.MODE_PRIVATE).getInt("KEY_LAUNCH_COUNT", 1) > 1
            && manager.featureFlag.isEnabled() && !manager.isShowing
        ) {
            val promotion = AppConfigManager.config.promotion
            // Needs a promotion id and none of the excluded apps installed.
            if (promotion?.id != null && !AppUtils.isAnyAppInstalled(this, promotion.excludes)) {
                val lastPromotionId = manager.getPreferences().getString("LAST_PROMOTION_PREF_KEY", "")
                val interacted = manager.getPreferences().getBoolean("LAST_PROMOTION_INTERACT_PREF_KEY", false)
                val dismissCount = manager.getPreferences().getInt("LAST_PROMOTION_DISMISS_PREF_KEY", 0)
                val lastShownTime = manager.getPreferences().getLong("LAST_PROMOTION_TIME_PREF_KEY", 0L)
                // The id comparison is case-sensitive. A changed id resets the stored state, shows
                // the promotion 3 s later and returns.
                if (!promotion.id.equals(lastPromotionId, false)) {
                    // A new promotion resets the stored interaction state
                    manager.getPreferences().edit()
                        .putBoolean("LAST_PROMOTION_INTERACT_PREF_KEY", false)
                        .putInt("LAST_PROMOTION_DISMISS_PREF_KEY", 0)
                        .putLong("LAST_PROMOTION_TIME_PREF_KEY", 0L)
                        .apply()
                    Handler(Looper.getMainLooper()).postDelayed({ manager.display(this, promotion) }, 3000L)
                    return
                }

                // Show again at most once a day until dismissed too often
                if (!interacted && dismissCount < promotion.showCount && Date().time - lastShownTime > 86400000L) {
                    // Needs no interaction, fewer dismissals than showCount and more than 86400000
                    // ms since the last show. After a reset the time is 0, so that check passes.
                    // With showCount 3 and three dismissals, nothing shows.
                    Handler(Looper.getMainLooper()).postDelayed({ manager.display(this, promotion) }, 3000L)
                }
            }
        }
    }

    fun toggleDrawer() {
        try {
            // Closes the drawer if it is open, otherwise opens it. Any throwable is logged.
            if((binding.drawerLayout as DrawerLayout).isDrawerOpen(GravityCompat.START)) {
                (binding.drawerLayout as DrawerLayout).closeDrawers()
            } else {
                (binding.drawerLayout as DrawerLayout).openDrawer(GravityCompat.START)
            }
        } catch (e: Throwable) {
            app.logging.CrashReporter.logError()
        }
    }
}
