/*
 * Runs a "more" tab screen that shows a menu list, starts in-app purchases and offers update and
 * store links. createView inflates the layout and stores its required views in binding, setupViews
 * wires the toolbar and a MoreMenuAdapter backed by MoreMenuViewModel, and populateMenuItems
 * rebuilds the list from SelectorConfig.appConfig and hands it to viewModel.reset, so createView
 * and setupViews must run before any menu rebuild or toolbar refresh. loadData schedules delayed
 * work and a billing task that waits in IabManager.pendingActions until billing is connected.
 * purchaseProduct checks that the store's billing service exists before starting a subscription or
 * one-time purchase, and showPurchaseSheet either offers priced options in a sheet or buys the
 * premium product directly.
 */
package com.code.app.view.more

import actions.BillingErrorAction
import actions.SheetItemAction

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import databinding.ListScreenBinding
import androidx.recyclerview.widget.RecyclerView

import billing.IabManager

import callbacks.CapturedCallback

import com.code.app.sheetview.SheetView
import com.code.app.view.base.BaseTabFragment
import com.code.app.view.main.MainActivity
import com.code.domain.app.model.App
import com.google.android.material.appbar.AppBarLayout

import common.LayoutRegistry
import common.PreferenceHelper

import config.SelectorConfig

import app.util.AppUtils

import inject.LazyInstance

import javax.inject.Inject

import listbase.NavigationHost

import menumanager.MoreTabMenuManager

import moremenu.MoreLayoutRegistry
import app.more.MoreMenuAdapter
import moremenu.MoreMenuHelper
import moremenu.MoreMenuItem
import moremenu.MoreMenuItemType
import moremenu.MoreTabClickListener
import moremenu.MoreTabTask
import moremenu.PurchaseSheetClickListener
import moremenu.StoreSheetAction
import moremenu.UpdateSheetAction

import products.ProductIds

import purchase.PurchaseCallback

import tasks.DelayedTask

import uithread.UiThreadHelper

/**
 * Menu rebuilds, billing and sheets are driven through the public methods below, while the view
 * setup follows BaseTabFragment's createView, setupViews and loadData hooks.
 */
class MoreTabFragment : BaseTabFragment() {

    /**
     * Supplies the context, the mutable items list and the adRemovalChecker read by
     * populateMenuItems; the items list is cleared and refilled in place on each rebuild.
     */
    @Inject
    lateinit var menuManager: MoreTabMenuManager

    /**
     * get() is called anew at every use rather than cached in a field.
     */
    @Inject
    lateinit var iabManager: LazyInstance<IabManager>

    @Inject
    lateinit var iabManagerAlt: LazyInstance<*>

    @Inject
    lateinit var iabManagerFallback: LazyInstance<*>

    lateinit var adapter: MoreMenuAdapter

    /**
     * Assigned in setupViews; populateMenuItems reads it, so a rebuild before setupViews throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: MoreMenuViewModel

    /**
     * Assigned in createView; setupViews and onResume cast its fields, so both depend on
     * createView having run.
     */
    lateinit var binding: ListScreenBinding

    companion object {
        // Opens the given link, or the app's store page when no link is set
        @JvmStatic
        fun openAppStore(activity: Activity, url: String?) {
            // TextUtils.isEmpty treats null and "" alike, so a missing url falls through to the
            // store page.
            if (!TextUtils.isEmpty(url)) {
                MoreMenuHelper.openLink(activity, url)
                return
            }
            // The market: URI needs an app that handles that scheme; if none exists, startActivity
            // throws ActivityNotFoundException.
            val uri = Uri.parse("market://details?id=com.videodownloader.twitchvoddownloader.downloadtwitchvideo")
            val intent = Intent("android.intent.action.VIEW", uri)
            intent.addFlags(1476919296)
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // Fallback opens the https store page for the same package id.
                activity.startActivity(
                    Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("https://play.google.com/store/apps/details?id=com.videodownloader.twitchvoddownloader.downloadtwitchvideo")
                    )
                )
            }
        }
    }

    override fun createView(): View {
        // Inflated with a null parent and attachToRoot false; the caller attaches the returned
        // root.
        val view = layoutInflater.inflate(2131558498, null, false)
        // missingId is reassigned before each lookup, so when a lookup returns null the exception
        // names that id; for example, if only the toolbar lookup fails, missingId is 2131362674.
        var missingId = 2131361925
        val appBarLayout = com.bumptech.glide.d_2.j(2131361925, view) as AppBarLayout?
        if (appBarLayout != null) {
            missingId = 2131362273
            val recyclerView = com.bumptech.glide.d_2.j(2131362273, view) as RecyclerView?
            if (recyclerView != null) {
                missingId = 2131362629
                val fragmentContainer = com.bumptech.glide.d_2.j(2131362629, view) as FrameLayout?
                if (fragmentContainer != null) {
                    missingId = 2131362674
                    val toolbar = com.bumptech.glide.d_2.j(2131362674, view) as Toolbar?
                    if (toolbar != null) {
                        // The binding keeps the root plus recyclerView, fragmentContainer and
                        // toolbar; appBarLayout is only checked for presence.
                        val root = view as ConstraintLayout
                        binding = ListScreenBinding(root, recyclerView, fragmentContainer, toolbar)
                        return root
                    }
                }
            }
        }
        // getResourceName turns the failed id into a readable resource name for the message.
        view.resources.getResourceName(missingId)
            .let { throw NullPointerException("Missing required view with ID: " + it) }
    }

    override fun onInitEmpty() {}

    override fun loadData() {
        // Posted on the main looper and run 2000 ms later, independent of the billing state
        // checked below.
        Handler(Looper.getMainLooper()).postDelayed(DelayedTask(this, 17), 2000L)

        val iabManager = iabManager.get()
        val action = MoreTabTask(this, 2)
        // pendingActions is the queue for work that must wait until billing connects.
        val pendingActions = iabManager.pendingActions
        // Run now when billing is connected, otherwise queue it once
        if (!iabManager.connected) {
            // contains compares with equals, so repeated loadData calls while billing is
            // disconnected add a task only if no equal one is already queued.
            if (!pendingActions.contains(action)) {
                pendingActions.add(action)
            }
            return
        }
        action.invoke()
    }

    override fun setupViews() {
        (binding.F_3 as Toolbar).setOnMenuItemClickListener(MoreTabClickListener(this))
        if ("twitch".contains("_kc", false)) {
            (binding.F_3 as Toolbar).setTitle(getString(2131951664))
        }

        // The view model is created once here and kept in viewModel for populateMenuItems.
        val viewModelProvider = obtainViewModel(MoreMenuViewModel::class.java) as MoreMenuViewModel
        viewModel = viewModelProvider

        val recyclerView = binding.e as RecyclerView
        val adapter = MoreMenuAdapter(recyclerView, 2131558544, viewModelProvider, this, null, null, null, 0)
        this.adapter = adapter

        // View types 0 and 1 map to separate row layouts; type 0 uses the same layout passed to
        // the adapter constructor.
        val layoutMap: LayoutRegistry = MoreLayoutRegistry(0)
        layoutMap.put(0, 2131558544)
        layoutMap.put(1, 2131558545)

        adapter.layoutMap = layoutMap
        this.adapter.setEmptyStateEnabled(false)
        // The same listener class handles both toolbar menu clicks and list item clicks.
        this.adapter.itemClickListener = MoreTabClickListener(this)
    }

    /**
     * Returns without feedback when the fragment is not attached to an activity.
     */
    fun purchaseProduct(productId: String) {
        val activity = getActivity() ?: return
        val iab = iabManager.get()
        val callback = PurchaseCallback(activity, 17)

        val context = iab.context
        val packageManager = context.packageManager
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND")
        intent.setPackage("com.android.vending")
        // Restricting the bind intent to com.android.vending means a non-empty result shows that
        // package's billing service is installed; a null result counts as zero services.
        val services = packageManager.queryIntentServices(intent, 0)
        val isGooglePlayInstalled = (services?.size ?: 0) > 0

        // If any of the three checks fails, the error goes to the activity through UiThreadHelper
        // and no purchase starts.
        if (!isGooglePlayInstalled || iab.resultMapper == null || !iab.supported) {
            val error = Exception("Billing is not supported")
            UiThreadHelper.dispatch(activity, null, CapturedCallback(error, 4))
            return
        }

        //bind billing callback
        iab.callback = callback

        // productListProvider must be initialised before a purchase
        iab.productListProvider

        //type of product user wants to buy
        val isSubscription = listOf(ProductIds.PREMIUM, ProductIds.BASIC).contains(productId)

        //for subscription
        if (isSubscription) {
            // Subscription path, taken only for PREMIUM and BASIC; if resultMapper is null here,
            // nothing happens and no error is reported.
            val billingWrapper = iab.resultMapper
            if (billingWrapper != null) {
                val iapHelper = billingWrapper.iapHelper()
                // When d(productId) returns false, the error is posted to the main thread with
                // type "subs" and the flow stops before e is called.
                if (!iapHelper.d(productId)) {
                    val error = Exception("Google billing service is not ready yet for this product. Ensure the App version has been published.")
                    Handler(Looper.getMainLooper()).post(BillingErrorAction("subs", iapHelper, error, 11))
                    return
                }
                iapHelper.e(activity, productId, "subs")
            }
        } else {
            // One-time purchase path for every other product id, such as the remove-ads product,
            // using type "inapp".
            val billingWrapper = iab.resultMapper
            if (billingWrapper != null) {
                val iapHelper = billingWrapper.iapHelper()
                // Same readiness check as the subscription path, reported with type "inapp".
                if (!iapHelper.d(productId)) {
                    val error = Exception("Google billing service is not ready yet for this product. Ensure the App version has been published.")
                    Handler(Looper.getMainLooper()).post(BillingErrorAction("inapp", iapHelper, error, 11))
                    return
                }
                iapHelper.e(activity, productId, "inapp")
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Guard against null Toolbar menu and context
        if ((binding.F_3 as Toolbar).getMenu() == null || getContext() == null) return
        // requireContext is reached only after getContext() was checked non-null just above.
        val context = requireContext()

        (binding.F_3 as Toolbar).menu?.findItem(2131361892)?.let { item ->
            val isSystemDark = AppUtils.isNightModeEnabled(context)
            // Mode 0 is MODE_PRIVATE on the default preferences file.
            val sp = context.getSharedPreferences(PreferenceHelper.defaultPreferencesName(context), 0)
            // An unset key reads as false, so the preference counts as off by default.
            val userEnabled = sp.getBoolean(context.getString(2131952338), false)
            val isInQuiet = AppUtils.isInQuietHours(context)

            // Three cases: system not dark gives 2131231086 whatever the preference; dark, enabled
            // and outside quiet hours gives 2131231287; dark but disabled or inside quiet hours
            // gives 2131231286.
            val icon = when {
                !isSystemDark -> 2131231086
                userEnabled && !isInQuiet -> 2131231287
                else -> 2131231286
            }
            item.setIcon(icon)

            // Icon tint follows the same night-mode state as the icon
            val d = item.icon
            if (d != null) {
                // The colour uses the same three branches in the same order, so icon and tint
                // always come from the same case.
                val color = ContextCompat.getColor(
                    context,
                    when {
                        !isSystemDark -> 2131099782
                        userEnabled && !isInQuiet -> 2131099774
                        else -> 2131099752
                    }
                )
                // SRC_ATOP paints the colour over the drawable's opaque pixels and keeps its
                // transparent areas.
                d.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }
        }
    }

    /**
     * Does nothing unless hosted by MainActivity; the drawer toggle runs only when resetClosedFlag
     * is true.
     */
    fun refreshMainScreen(resetClosedFlag: Boolean) {
        val a = getActivity()
        val activity = a as? MainActivity ?: return
        if (resetClosedFlag && !"twitch".contains("_kc", false)) {
            activity.toggleDrawer()
        }
        // MoreTabTask kind 1 runs 300 ms later, after the drawer toggle has been issued.
        Handler(Looper.getMainLooper()).postDelayed(MoreTabTask(this, 1), 300L)
    }

    /** Fills the menu (TaskDispatcher kind 17). */
    fun populate() = populateMenuItems()

    /** The reward profile entry: closes the drawer, then opens the profile. */
    fun openDetailScreen(resetClosedFlag: Boolean) = refreshAfterPurchase(resetClosedFlag)

    /**
     * Same flow as refreshMainScreen, except it posts MoreTabTask kind 3 instead of kind 1.
     */
    fun refreshAfterPurchase(resetClosedFlag: Boolean) {
        val a = getActivity()
        val activity = a as? MainActivity ?: return
        if (resetClosedFlag && !"twitch".contains("_kc", false)) {
            activity.toggleDrawer()
        }
        Handler(Looper.getMainLooper()).postDelayed(MoreTabTask(this, 3), 300L)
    }

    fun showPurchaseSheet() {
        // When ibsub is off, no sheet is built and the premium product is bought directly through
        // purchaseProduct.
        if (SelectorConfig.appConfig.ibsub) {
            val a = getActivity()
            // host stays null when the activity is not a NavigationHost, and then the drawer is
            // left alone.
            val host = if (a is NavigationHost) a else null
            var sheetView: SheetView? = null
            if (host != null) {
                //hide drawer
                (host as MainActivity).toggleDrawer()
            }
            val sheetBinding = layoutInflater.inflate(2131558535, null, false)
            val buyAllAccessButton = sheetBinding.findViewById<Button>(2131361969)
            val buyAdsBasicButton = sheetBinding.findViewById<Button>(2131361970)
            val buyRemoveAdsButton = sheetBinding.findViewById<Button>(2131361967)
            val infoTextView: View = sheetBinding.findViewById<TextView>(2131362716)

            // getProduct can return null, for example before product details load, and then the
            // hard-coded price string is shown instead.
            val buyAllAccessText = iabManager.get().getProduct(ProductIds.PREMIUM)
            val SPRINT_PREMIUM = buyAllAccessText?.price ?: "\$2.99"

            val buyBasicText = iabManager.get().getProduct(ProductIds.BASIC)
            val BASIC = buyBasicText?.price ?: "\$1.99"

            val buyRemoveAdsText = iabManager.get().getProduct("com.videodownloader.twitchvoddownloader.downloadtwitchvideo.remove_ads")
            val REMOVE_ADS_FOR_LIFE = buyRemoveAdsText?.price ?: "\$149.99"

            buyAllAccessButton.setText(getString(2131952375, SPRINT_PREMIUM))
            buyAdsBasicButton.setText(getString(2131952377, BASIC))

            // otpch controls whether the remove-ads button and the info text appear; when off,
            // both are GONE and their label is not set.
            if (SelectorConfig.appConfig.otpch) {
                infoTextView.visibility = View.VISIBLE
                buyRemoveAdsButton.visibility = View.VISIBLE
                buyRemoveAdsButton.text = getString(2131952376, REMOVE_ADS_FOR_LIFE)
            } else {
                infoTextView.visibility = View.GONE
                buyRemoveAdsButton.visibility = View.GONE
            }

            // This callback captures the inflated sheet layout and is invoked with the sheet
            // before it is shown.
            val sheetSetup = CapturedCallback(sheetBinding, 3)
            val hostActivity = getActivity()
            // Without an activity the sheet is never created, so sheetView stays null and the
            // listeners below receive null.
            if (hostActivity != null) {
                sheetView = com.bumptech.glide.e_2.g(hostActivity)
                sheetSetup.invoke(sheetView)
                sheetView.show(null)
            }

            // All five listeners share one class and differ only by the kind number 0 to 4, which
            // distinguishes the two text links and three buttons.
            sheetBinding.findViewById<TextView>(2131362718).setOnClickListener(PurchaseSheetClickListener(sheetView, this, 1))
            sheetBinding.findViewById<TextView>(2131362725).setOnClickListener(PurchaseSheetClickListener(sheetView, this, 2))
            buyAllAccessButton.setOnClickListener(PurchaseSheetClickListener(sheetView, this, 3))
            buyAdsBasicButton.setOnClickListener(PurchaseSheetClickListener(sheetView, this, 4))
            buyRemoveAdsButton.setOnClickListener(PurchaseSheetClickListener(sheetView, this, 0))
            return
        }
        purchaseProduct(ProductIds.PREMIUM)
    }

    fun showUpdateSheet() {
        val instance = getActivity()
        // Returns without a sheet when the fragment is detached.
        if (instance == null || "twitch".contains("_kc", false)) return
        val config = SelectorConfig.appConfig

        // A non-empty updateUrl selects the first sheet; the store entry there appears only when
        // appStoreUrl is also set.
        if (!TextUtils.isEmpty(config.updateUrl)) {
            val sheetView = com.bumptech.glide.e_2.g(instance)
            sheetView.setTitle(2131952076)
            sheetView.addItem(2131951685, 2131231093, onClick = UpdateSheetAction(instance, config, 0))
            sheetView.addItem(2131951683, 2131231140, onClick = SheetItemAction(instance, config, this, 1))
            if (!TextUtils.isEmpty(config.appStoreUrl)) {
                sheetView.addItem(2131951722, 2131231308, onClick = UpdateSheetAction(this, instance, config, 1))
            }
            // Added without an onClick action, unlike the other entries.
            sheetView.addItem(2131951692, 2131231083)
            sheetView.show(null)
            return
        }

        // Without an updateUrl, the store entry is always present and only its click action
        // depends on appStoreUrl.
        val sheetView = com.bumptech.glide.e_2.g(instance)
        sheetView.setTitle(2131952077)

        val appStoreUrl: String
        if (!TextUtils.isEmpty(config.appStoreUrl)) {
            // isEmpty returned false, so the value is non-null here.
            appStoreUrl = config.appStoreUrl!!
            sheetView.addItem(2131951722, 2131231308, onClick = UpdateSheetAction(this, instance, config, 2))
        } else {
            sheetView.addItem(2131951722, 2131231308, onClick = StoreSheetAction(this, instance))
            // With no configured link, the store web URL for the package becomes the value passed
            // to the next entry's action.
            appStoreUrl = "https://play.google.com/store/apps/details?id=com.videodownloader.twitchvoddownloader.downloadtwitchvideo"
        }

        sheetView.addItem(2131951683, 2131231140, onClick = SheetItemAction(instance, appStoreUrl, this, 2))
        sheetView.addItem(2131951692, 2131231083)
        sheetView.show(null)
    }

    fun populateMenuItems() {
        // 1. Early exit if the fragment is no longer alive to prevent crashes
        val a: Activity = getActivity() ?: return
        // A destroyed or finishing activity also skips the rebuild, because delayed callbacks can
        // run after the screen closes.
        if (a.isDestroyed || a.isFinishing) return

        val reset = viewModel.reset
        val manager = menuManager

        // Get AdRemovalChecker (to determine visibility of upsell items)
        val checker = manager.adRemovalChecker
        val context = manager.context
        val items = manager.items

        // The list is cleared in place, so the same list instance is refilled and handed to reset
        // on every rebuild.
        items.clear()
        val config = SelectorConfig.appConfig

        // Version entry
        val record: MoreMenuItem
        if ("twitch".contains("_kc", false)) {
            val titleText = context.getString(2131952402) + " 26.1.6"
            record = MoreMenuItem(titleText, null, 2131952402, 2131231136)
        } else {
            // This branch's title differs from the other branch only by a trailing space and adds
            // version notes as the description.
            val titleText = context.getString(2131952402) + " 26.1.6 "
            val versionNotes = context.getString(2131952086)
            record = MoreMenuItem(titleText, versionNotes, 2131952402, 2131231136)
            // Newer version available
            if (config.versionCode > 26010600) {
                record.description = context.getString(2131952168) + "\n" + config.versionName
            }
        }
        items.add(record)

        // The rating entry is added only when showRating is set.
        if (config.showRating)
            items.add(MoreMenuItem(null, null, 2131952394, 2131231305))

        // When isAdFree is true, a reward entry is added if rwdBis is non-empty and
        // rewardedAdSources has entries, and the 2131952401 entry is always added.
        if (checker.isAdFree) {
            val rwdBis = config.rwdBis
            if (!rwdBis.isNullOrEmpty() && !config.rewardedAdSources.isEmpty()) {
                items.add(MoreMenuItem(null, null, 2131951652, 2131231295))
            }
            items.add(MoreMenuItem(null, null, 2131952401, 2131231068))
        }

        // These four entries are added on every rebuild whatever the config says.
        items.add(MoreMenuHelper.item(2131952396, 2131231296))
        items.add(MoreMenuHelper.item(2131952389, 2131231095))
        items.add(MoreMenuHelper.item(2131952466, 2131231066))
        items.add(MoreMenuHelper.item(2131952484, 2131230844))

        // Social Section
        if (!TextUtils.isEmpty(config.site))
            // Each link entry appears only when its configured URL is non-empty.
            items.add(MoreMenuHelper.item(2131952399, 2131231138))
        if (!TextUtils.isEmpty(config.facebookUrl))
            items.add(MoreMenuHelper.item(2131952390, 2131231096))
        if (!TextUtils.isEmpty(config.twitterUrl))
            items.add(MoreMenuHelper.item(2131952400, 2131231311))

        // When isAdFree is true, the apps entry depends on filtering below; otherwise a plain apps
        // entry is always added.
        if (checker.isAdFree) {
            val myApps = config.apps
            if (myApps != null && !myApps.isEmpty()) {
                val filtered = ArrayList<App>()
                for (app in config.apps!!) {
                    val excludes = app.excludes
                    // Apps whose excludes match according to AppUtils.isAnyAppInstalled are dropped from the list.
                    if (excludes != null && AppUtils.isAnyAppInstalled(context, excludes)) {
                        continue
                    }
                    filtered.add(app)
                }
                // If every app was dropped by its excludes, no apps entry is added at all.
                if (filtered.isNotEmpty()) {
                    // An empty appListTitle uses string 2131952393; otherwise the configured title
                    // is shown with string id 2131952388.
                    val item = if (TextUtils.isEmpty(config.appListTitle)) {
                        MoreMenuItem(null, null, 2131952393, 2131231072)
                    } else {
                        MoreMenuItem(config.appListTitle!!, null, 2131952388, 2131231072)
                    }
                    // Only this branch sets type APPS; the plain entry in the else branch keeps
                    // whatever type MoreMenuHelper.item gives it.
                    item.type = MoreMenuItemType.APPS
                    items.add(item)
                }
            }
        } else
            items.add(MoreMenuHelper.item(2131952393, 2131231072))

        // Publishing happens once, after the whole list is built, so the adapter never receives a
        // half-filled list.
        reset.value = items
    }
}
