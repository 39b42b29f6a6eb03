/*
 * One function-reference class stands in for several callbacks, switching on kind. Kinds 0 and 1
 * query an OnBackPressedDispatcher, and kind 2 closes a Room database. Kind 3 finishes a download
 * list fragment's setup: adapter item types, ads, click handlers, view model observation and
 * loading, the storage folder and the host's launch intent. Any other kind sets up billing for a
 * MainActivity: it connects only when the billing service resolves and otherwise runs the setup
 * action at once. Every branch returns Unit.
 */
package app.bridge

import app.task.ActionRunner
import ads.AdAdapterHelper
import android.content.Intent
import android.content.pm.ResolveInfo
import billing.BillingEventListener
import billing.BillingManager
import billing.ProductListProvider
import com.adsource.lib.AdsManager
import com.code.app.R
import com.limurse.iap.IapConnector
import com.code.app.view.download.DownloadListClickHandler
import com.code.app.view.download.DownloadListFragment
import com.code.app.view.main.MainActivity
import com.code.app.view.main.MainStartupAction
import com.code.domain.logic.model.AppAssets
import delegate.ItemTypeDelegate
import app.view.download.DownloadListObserver
import F1.g_2
import androidx.room.RoomDatabase
import androidx.activity.OnBackPressedDispatcher
import kotlin.jvm.internal.FunctionReferenceImpl
import java.io.File
import products.AppProductListProvider
import recycler.MultiTypeDelegate
import storage.StoragePaths

/**
 * Function reference whose branch is picked by kind. Each branch casts the bound receiver to a
 * different type, so the receiver must match the kind it was created with.
 */
class BoundAction(
    arity: Int,
    boundReceiver: Any?,
    owner: Class<*>?,
    name: String?,
    signature: String?,
    flags: Int,
    @JvmField val kind: Int
) : FunctionReferenceImpl(arity, boundReceiver, owner, name, signature, flags), () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                (receiver as OnBackPressedDispatcher).hasEnabledCallbacks()
                return Unit
            }
            1 -> {
                (receiver as OnBackPressedDispatcher).hasEnabledCallbacks()
                return Unit
            }
            // The coroutine scope is cancelled before the pool is closed, so no work started from
            // that scope runs against a closed pool.
            2 -> {
                (receiver as RoomDatabase).close()
                return Unit
            }
            3 -> {
                val fragment = receiver as DownloadListFragment
            // The setup below runs only while the fragment is not being removed, is not detached
            // and still has an activity.
            if (!fragment.isRemoving) {
            // A detached fragment, or one without an activity, skips the whole setup, including
            // the intent handling at the end.
            if (!fragment.isDetached && fragment.activity != null) {
                // Without an adapter only the adapter setup is skipped; observation and loading
                // below still run.
                val adapter = fragment.downloadAdapter
                if (adapter != null) {
                    // Each layout id is registered as its own item type key, so an item's type
                    // value has to equal the layout id it is drawn with.
                    val filesets: MultiTypeDelegate = ItemTypeDelegate(1)
                    filesets.addItemType(R.layout.item_file, R.layout.item_file)
                    filesets.addItemType(R.layout.app_native_list_item, R.layout.app_native_list_item)
                    adapter.itemTypes = filesets
                    // The shared ads provider is cast to AdsManager, so a provider of another type
                    // fails here with ClassCastException.
                    val adsProvider = fragment.sharedAdsProvider.get() as AdsManager
                    adapter.adHelper = AdAdapterHelper(adsProvider)
                    // Ads in the list are switched on whenever an adapter is present.
                    adapter.setAdsEnabled(true)
                    // Separate DownloadListClickHandler instances, each bound to this fragment,
                    // handle taps, long taps and child-view taps.
                    adapter.onItemClick = DownloadListClickHandler(fragment)
                    adapter.onItemLongClick = DownloadListClickHandler(fragment)
                    adapter.onItemChildClick = DownloadListClickHandler(fragment)
                }
                // The reset observer is tied to the view lifecycle, so it stops with the
                // fragment's view rather than with the fragment.
                fragment.viewModel.reset.observe(fragment.viewLifecycleOwner, DownloadListObserver(fragment, 2))
                fragment.viewModel.setup(fragment.preferences.get(), fragment.downloader.get())
                // reload comes after the observe call, so the observer is registered before the
                // first reload.
                fragment.viewModel.reload()
                // The fragment's state is checked again here before the binding and the files are
                // touched.
                if (!fragment.isRemoving && !fragment.isDetached && fragment.activity != null) {
                    val currentSubscription = fragment.downloadSubscription
                    if (currentSubscription != null) {
                        // Any earlier download subscription is disposed before files are loaded
                        // again.
                        currentSubscription.dispose()
                    }
                    // Uses the default download directory when no directory preference is stored.
                    val rootPath = fragment.viewModel.preferences.getString(
                        fragment.getString(R.string.key_download_directory),
                        StoragePaths.defaultDownloadDir().absolutePath
                    )
                    val directory = File(rootPath!!)
                    // The label shows the absolute path of the directory about to be loaded,
                    // whether or not that directory exists yet.
                    fragment.binding.storagePathText.text = directory.absolutePath
                    // mkdirs() returning false is not checked, so loadFiles() still runs. Only a
                    // thrown exception leads to a message, and SecurityException must stay caught
                    // before Exception because it is a subclass.
                    if (!directory.exists()) {
                        try {
                            // loadFiles runs inside the same try, so an exception from it also
                            // produces the directory-creation message.
                            directory.mkdirs()
                            fragment.loadFiles()
                        } catch (_: SecurityException) {
                            fragment.viewModel.message.value = fragment.getString(R.string.error_storage_permission)
                        } catch (_: Exception) {
                            fragment.viewModel.message.value = fragment.getString(R.string.error_directory_create)
                        }
                    } else {
                        // An existing directory skips the try, so an exception from loadFiles here
                        // is not caught.
                        fragment.loadFiles()
                    }
                }

                // Only a MainActivity host gets its launch intent processed. Any intent it does
                // not handle falls through to onIntentNotHandled().
                if (fragment.activity is MainActivity) {
                    val main = fragment.activity as MainActivity
                    val intent = main.intent
                    if (!main.handleIntent(intent)) {
                        main.onIntentNotHandled()
                    }
                }
                }
            }
                return Unit
            }
            else -> {
                val activity = receiver as MainActivity
                // Billing setup is skipped once the activity is finishing or destroyed.
                if (activity.isDestroyed || activity.isFinishing) return Unit
                // Each injected provider is fetched and cast; a provider of another type fails
                // with ClassCastException.
                val iabHelper = activity.iabManager.get() as BillingManager
                // A missing "license" asset throws a NullPointerException here.
                val iabLicense = (activity.appAssets.get() as AppAssets).getString("license")!!
                val iabProductList = activity.iabProductsProvider.get() as ProductListProvider
                val onSetupFinished = MainStartupAction(activity, 1)
                // setupFinished is cleared before connecting, so it reads false until the setup
                // action runs.
                iabHelper.setupFinished = false
                // The license and product provider are set on the helper before connecting,
                // because the connection code below reads them back from it.
                iabHelper.iabLicense = iabLicense
                iabHelper.productListProvider = iabProductList
                // The ActionRunner wraps the helper and onSetupFinished. It is either stored as
                // the setup callback or invoked directly in the else branch.
                val setupAction = ActionRunner(1, iabHelper, onSetupFinished)
                // The package manager comes from the helper's context, not from the activity.
                val context = iabHelper.context
                val packageManager = context.packageManager
                // The explicit package limits the lookup to that store app's billing service.
                val billingIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
                billingIntent.setPackage("com.android.vending")
                // A null result is treated like an empty list. When no service resolves, or a
                // connection is already active, setupAction runs at once and startup goes on.
                val services: List<ResolveInfo>? = packageManager.queryIntentServices(billingIntent, 0)
                // Connects only when the Play billing service resolves and no connection is active.
                if ((services?.size ?: 0) > 0 && (iabHelper.connector == null || !iabHelper.isConnected)) {
                    // In this branch the setup callback is only stored on the helper; it is never
                    // invoked here.
                    iabHelper.setupCallback = setupAction
                    val helperContext = iabHelper.context
                    // Casting to AppProductListProvider means only that provider type can connect;
                    // any other ProductListProvider throws here.
                    val nonConsumableKeys = (iabHelper.productListProvider as AppProductListProvider).nonConsumableKeys
                    // Only these two keys are consumable; the provider's nonConsumableKeys
                    // supplies the rest.
                    val consumableKeys = arrayListOf(AppProductListProvider.PRIMARY_KEY, AppProductListProvider.SECONDARY_KEY)
                    val license = iabHelper.iabLicense
                    val connector = IapConnector()
                    val applicationContext = helperContext.applicationContext
                    // The application context is used when present, otherwise the helper's
                    // context.
                    connector.e = com.limurse.iap.f_2(applicationContext ?: helperContext, nonConsumableKeys, consumableKeys)
                    val billingService = connector.K()
                    billingService.j = license
                    val serviceContext = billingService.e
                    val builder = F1.a_2(serviceContext)
                    builder.b = billingService
                    builder.a = g_2()
                    // A missing context, purchase listener or pending-purchase setting throws
                    // IllegalArgumentException before any client is built.
                    if (serviceContext == null) {
                        throw IllegalArgumentException("Please provide a valid Context.")
                    }
                    if (builder.b == null) {
                        throw IllegalArgumentException("Please provide a valid listener for purchases updates.")
                    }
                    if (builder.a == null) {
                        throw IllegalArgumentException("Pending purchases for one-time products must be supported.")
                    }
                    val client: F1.b_2
                    if (builder.b != null) {
                        val pendingParams = builder.a as g_2
                        val purchasesListener = builder.b as com.limurse.iap.f_2
                        client = if (builder.a()) {
                            F1.A_2(pendingParams, serviceContext, purchasesListener, builder)
                        } else {
                            F1.b_2(pendingParams, serviceContext, purchasesListener, builder)
                        }
                    } else {
                        val pendingParams = builder.a as g_2
                        client = if (builder.a()) {
                            F1.A_2(pendingParams, serviceContext, builder)
                        } else {
                            F1.b_2(pendingParams, serviceContext, builder)
                        }
                    }
                    billingService.i = client
                    client.e(com.limurse.iap.b_2(billingService, 0))
                    connector.K()
                    // The connector is stored before listeners are attached. The same
                    // BillingEventListener is added to four separate listener lists.
                    iabHelper.connector = connector
                    // One BillingEventListener bound to the helper is shared, so events from any
                    // of the four lists reach the same helper.
                    val billingListener = BillingEventListener(iabHelper)
                    connector.K().d.add(billingListener)
                    // These adds go through iabHelper.connector with safe calls, but it was just
                    // set to connector, so all four lists receive the listener.
                    iabHelper.connector?.let { it.K().a_4.add(billingListener) }
                    iabHelper.connector?.let { it.K().b.add(billingListener) }
                    iabHelper.connector?.let { it.K().c.add(billingListener) }
                } else {
                    setupAction.invoke()
                }
                return Unit
            }
        }
    }
}
