/*
 * Routes the more tab's toolbar menu clicks and list item clicks to the owning fragment, its
 * activity, ActivityActions or the billing manager. Both entry points first read the fragment's
 * current activity and stop when there is none. Menu clicks return true only for the settings,
 * share and night-mode ids. List clicks switch on the item's titleRes, so items that share a title
 * resource do the same thing. Links come from TitleExtractor.config, read at click time.
 */
package app.more

import android.os.Handler
import android.os.Looper
import app.view.download.FileListAdapter
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import appconfig.TitleExtractor
import billing.BillingManager
import com.code.app.R
import com.code.app.view.main.MainActivity
import com.code.app.view.more.MoreTabFragment
import com.code.app.view.more.settings.SettingsActivity
import app.util.AppUtils
import handlers.ResultHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.OnItemClickListener
import app.downloader.query.AppHelpers
import logging.Logger
import prefs.PreferencesProvider

class MoreTabMenuListener(val fragment: MoreTabFragment) : Toolbar.OnMenuItemClickListener, OnItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Returning false when the fragment is detached tells the toolbar the click was not
        // handled.
        val activity = fragment.activity ?: return false
        val id = item.itemId
        
        if (id == R.id.action_settings) {
            fragment.activity?.let { act ->
                Intent(act, SettingsActivity::class.java).also { act.startActivity(it) }
            }
        } else if (id == R.id.action_share) {
            ActivityActions.shareApp(activity)
        } else if (id == R.id.action_night_mode) {
            // The toggle needs an AppCompatActivity for its delegate. With any other host, nothing
            // changes and the method still returns true.
            if (fragment.activity is AppCompatActivity) {
                val appActivity = fragment.activity as AppCompatActivity
                AppUtils.getDarkModeStatus(appActivity)
                // isDark is the inverse of the current state, so each tap flips it. If night mode
                // is enabled now, false is saved and local mode 1 is set.
                val isDark = !AppUtils.isNightModeEnabled(appActivity)
                // Mode 0 is Context.MODE_PRIVATE, and the file name comes from
                // PreferencesProvider.
                val prefs = appActivity.getSharedPreferences(PreferencesProvider.preferencesName(appActivity), 0)
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // new value is visible before recreate runs.
                prefs.edit().putBoolean(appActivity.getString(R.string.prefs_nightmode_enabled), isDark).apply()
                // 2 = night mode on, 1 = off, as in the settings screen's switch.
                appActivity.delegate.localNightMode = if (isDark) 2 else 1
                // recreate rebuilds the activity so the new local night mode applies to its views.
                appActivity.recreate()
            }
        } else {
            return false
        }
        return true
    }

    override fun onItemClick(adapter: FileListAdapter, view: View, position: Int) {
        val activity = fragment.activity ?: return
        // The cast requires every adapter item to be a MoreMenuItem; any other type throws
        // ClassCastException.
        val menuItem = adapter.getItem(position) as MoreMenuItem
        
        val config = TitleExtractor.config
        when (menuItem.titleRes) {
            R.string.rate_5_star -> {
                fragment.activity?.let { act ->
                    if (TextUtils.isEmpty(TitleExtractor.config.updateUrl)) {
                        val uri = Uri.parse("market://details?id=" + act.packageName)
                        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                        // NO_HISTORY | NEW_TASK | MULTIPLE_TASK | NEW_DOCUMENT
                        goToMarket.addFlags(1476919296)
                        try {
                            act.startActivity(goToMarket)
                        } catch (e: ActivityNotFoundException) {
                            act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + act.packageName)))
                        }
                    } else {
                        fragment.showUpdateSheet()
                    }
                }
            }
            // Both this title and the one below open the same feedback email.
            R.string.send_support_feedback -> ActivityActions.sendFeedback(activity)
            R.string.feedback -> ActivityActions.sendFeedback(activity)
            R.string.plus_account -> fragment.refreshMainScreen(true)
            2131952484 -> fragment.openDetailScreen(true)
            // config.site must be non-null because of the !!; an empty string is ignored by
            // openUrl.
            R.string.txt_facebook -> ActivityActions.openUrl(activity, config.site!!)
            R.string.latest_version -> {
                val mainActivity = fragment.activity as? MainActivity
                if (mainActivity != null) {
                    mainActivity.toggleDrawer()
                    // Only a MainActivity host reacts. It closes or opens the drawer, then runs
                    // DelayedFragmentAction on the main thread 300 ms later.
                    Handler(Looper.getMainLooper()).postDelayed(DelayedFragmentAction(fragment, 0), 300L)
                }
            }
            // Two different titles both lead to the purchase sheet.
            R.string.terms_and_conditions, R.string.remove_ads -> fragment.showPurchaseSheet()
            R.string.chromecast_support -> {
                val iabManager = fragment.iabManager.get() as BillingManager
                val resultHandler = ResultHandler(fragment, 17)
                val context = iabManager.context
                val packageManager = context.packageManager
                val billingIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
                billingIntent.setPackage("com.android.vending")
                // Looks up the Play Store in-app billing service by its bind action and package;
                // no match gives an empty or null list.
                val services: List<ResolveInfo>? = packageManager.queryIntentServices(billingIntent, 0)
                // Needs the Play Store billing service, a connector and a ready billing state
                val canQuery = (services?.size ?: 0) > 0 && iabManager.connector != null && iabManager.isReady
                if (!canQuery) {
                    // When any condition fails, ResultHandler gets -1 at once and no billing
                    // listener is set.
                    resultHandler.onResult(-1)
                    return
                }
                // The listener is set before the query starts so that the completion callback
                // below can reach it.
                iabManager.listener = resultHandler
                val connector = iabManager.connector
                if (connector != null) {
                    val service = connector.service()
                    @Suppress("UNCHECKED_CAST")
                    CoroutineScope(Dispatchers.IO).launch(block = com.limurse.iap.e_2(service, null) as suspend CoroutineScope.() -> Unit)
                        .invokeOnCompletion { Handler(Looper.getMainLooper()).post { iabManager.listener?.onResult(iabManager.purchased.size) } }
                    // The method returns right after launching; the result arrives later through
                    // the listener.
                    return
                }
            }
            R.string.more_releases -> fragment.showUpdateSheet()
            R.string.txt_user_list -> {
                fragment.activity?.let { act ->
                    val url = TitleExtractor.config.facebookUrl ?: ""
                    // A missing or empty facebookUrl does nothing.
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            val pm = act.packageManager
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            // resolveActivity checks for a handler before starting. An app-only
                            // link with no app installed therefore reaches the fallback instead of
                            // throwing.
                            if (intent.resolveActivity(pm) != null) {
                                act.startActivity(intent)
                            } else {
                                Logger.logDebug(*arrayOfNulls<Any>(0))
                                if (url.startsWith("fb://page/")) {
                                    ActivityActions.openUrl(act, "https://www.facebook.com/pg/" + url.replace("fb://page/", ""))
                                }
                            }
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(act, act.getString(R.string.no_email_client), Toast.LENGTH_SHORT).show()
                            Logger.logError()
                        } catch (e: Exception) {
                            Toast.makeText(act, act.getString(R.string.alert_default_error_message), Toast.LENGTH_SHORT).show()
                            Logger.logError()
                        }
                    }
                }
            }
            R.string.txt_twitter -> {
                fragment.activity?.let { act ->
                    val url = TitleExtractor.config.twitterUrl ?: ""
                    // A missing twitterUrl becomes "", which openUrl ignores without any toast.
                    ActivityActions.openUrl(act, url)
                }
            }
            R.string.txt_whats_new -> {
                // This uses the same static store opener as MoreTabClickHandler kinds 1 and 2, but
                // this value may be null.
                val storeUrl = config.developerSite
                // When developerSite is null, the app's own store page is opened.
                MoreTabFragment.openAppStore(activity, storeUrl)
            }
        }
    }
}
