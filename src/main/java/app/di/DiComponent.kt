/*
 * Creates the app's shared services by hand. Gson, the OkHttpClient, the schedulers and the
 * billing manager are built with the component. The rest sit behind dagger.Lazy wrappers or
 * ModelHolder.lazy and are built through their lambdas, which reach other providers with get(), so
 * creating one service may create others. inject(MainApplication) forces the core services and
 * stores the component on the application, where of(context) later finds it. The other inject
 * overloads copy providers, not built services, into screens.
 */
package app.di

import android.content.Context
import android.content.SharedPreferences
import app.data.mapper.ContentMapper
import app.data.mapper.WebViewResultMapper
import app.data.scraping.ContentRepository
import app.data.scraping.InstagramApi
import app.data.scraping.ScraperDependencies
import app.inject.ComponentHolder
import app.inject.ModelHolder
import app.inject.ValueProvider
import app.inject.lazy.LazyValue
import app.instagram.GenericRepository
import app.instagram.InstagramMediaRepository
import app.jobs.Scheduler
import app.premium.AdRemovalChecker
import app.social.SocialInteractor
import app.premium.SelectorConfig
import app.scheduler.MainScheduler
import app.selector.SelectorDataProvider
import app.services.StartupService
import app.sites.SiteDownloader
import app.thread.PostExecutionThread
import base.Navigator
import billing.BillingManager
import androidx.fragment.app.Fragment
import com.adsource.lib.AdManager
import com.adsource.lib.AdsManager
import com.code.app.MainApplication
import com.code.app.downloader.manager.DownloadManager2
import com.code.app.downloader.manager.DownloadManagerProvider
import com.code.app.view.base.BaseActivity
import com.code.app.view.download.DownloadListFragment
import com.code.app.view.main.MainActivity
import com.code.app.view.more.MoreTabFragment
import menumanager.MoreTabMenuManager
import com.code.domain.logic.model.AppAssets
import products.AppProductListProvider
import promotion.PromotionManager
import com.code.app.view.download.DownloadPresenter
import com.code.app.view.main.reward.RewardManager
import com.code.app.view.main.utils.AppAssetsManager
import com.code.app.view.main.report.ErrorReporter
import com.code.data.utils.DataUtils
import com.google.gson.Gson
import dagger.Lazy
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's object graph, written by hand: it creates the app's services once, hands them to
 * MainApplication's fields ([inject]) and builds the screens' presenters. The site repositories
 * and the site registry are made on first use.
 */
class DiComponent(val application: MainApplication) {
    /**
     * One holder around the application, shared by every ComponentProvider that needs it.
     */
    private val appHolder = ComponentHolder(application)
    /**
     * The one Gson serves ContentMapper, the content repository, the Retrofit converter and
     * RewardManager. The one OkHttpClient serves the content repository, Retrofit and the download
     * manager, so they share its connection pool.
     */
    val gson = Gson()
    val okHttpClient = OkHttpClient()
    val errorReporter = ErrorReporter()
    private val jobScheduler = Scheduler()
    private val postExecutionThread = PostExecutionThread()

    /**
     * Each call hands back the same scheduler object that was created with the component.
     */
    val schedulerProvider = ValueProvider { jobScheduler }
    val postExecutionThreadProvider = ValueProvider { postExecutionThread }
    val preferences = ModelHolder.lazy<SharedPreferences>(ComponentProvider(Unit, appHolder, 4))
    val startupServiceProvider = LazyValue { StartupService() }
    val selectorConfigProvider = ModelHolder.lazy<SelectorConfig>(ComponentProvider(appHolder, SelectorDataProvider(), 1))

    /**
     * Kotlin's lazy builds one ContentRepository, thread-safely, the first time any site
     * repository needs it. All six site repositories share it.
     */
    private val contentRepository by lazy {
        ContentRepository(
            application, gson, okHttpClient, ContentMapper(gson), WebViewResultMapper(),
            jobScheduler.scheduler, postExecutionThread, DataUtils, errorReporter
        )
    }
    /**
     * The site repositories differ only in their site name; the generic one gets null.
     */
    val twitterRepositoryProvider = LazyValue { GenericRepository("twitter", contentRepository) }
    val facebookRepositoryProvider = LazyValue { GenericRepository("facebook", contentRepository) }
    val twitchRepositoryProvider = LazyValue { GenericRepository("twitch", contentRepository) }
    val pinterestRepositoryProvider = LazyValue { GenericRepository("pinterest", contentRepository) }
    val genericRepositoryProvider = LazyValue { GenericRepository(null, contentRepository) }
    val instagramRepositoryProvider = LazyValue {
        // Retrofit is set up inside the lambda, so only when the Instagram repository is first
        // built. The app.instagram.url system property can replace the base URL. Retrofit rejects
        // a base URL whose path does not end in a slash, so an override must keep it.
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("app.instagram.url") ?: "https://www.instagram.com/")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
        // Only the API interface outlives this block, kept inside ScraperDependencies.
        InstagramMediaRepository(ScraperDependencies(application, DataUtils, MainScheduler, retrofit.create(InstagramApi::class.java)))
    }

    /** The site registry: a lookup per site of downloader_sites, direct links otherwise. */
    val siteRegistry = ModelHolder.lazy<SheetActionListener>(
        ComponentProvider(
            null, appHolder,
            ComponentProvider(appHolder, app.items.DownloadItemProvider(application, jobScheduler, postExecutionThread), 0)
        )
    )

    /**
     * Built eagerly. billingProvider and the checker's holder both use this same instance.
     */
    val billingManager = BillingManager(application)
    private val billingProvider = LazyValue { billingManager }
    /**
     * Building the reward manager calls adManager.get(), so the first reward access also builds
     * the ad manager.
     */
    val rewardManager: Lazy<RewardManager> = LazyValue { RewardManager(application, adManager.get(), gson, AppAssetsManager, Navigator(application)) }
    /**
     * The reward manager is reached through a lambda, so it is not built when this provider is set
     * up.
     */
    val adRemovalChecker = ModelHolder.lazy<AdRemovalChecker>(
        ComponentProvider(ComponentHolder(billingManager), ValueProvider { rewardManager.get() }, 2)
    )

    /** The ad manager: ads show only while the checker finds no ad-free purchase. */
    val adManager: Lazy<AdManager> = LazyValue { AdManager(application, adRemovalChecker) { adRemovalChecker.get().isAdFree } }

    /**
     * One Lazy serves the app, downloadManager(), the presenter and the downloads fragment, so
     * they all share the same manager.
     */
    private val downloadManagerProvider = LazyValue { DownloadManagerProvider.getInstance(application, okHttpClient) }
    private val socialInteractor = LazyValue { SocialInteractor(application) }

    fun component(): DiComponent = this

    fun downloadManager(): Lazy<DownloadManager2> = downloadManagerProvider

    /** The "download from a link" sheet, looking links up through the site registry. */
    fun createPresenter(): DownloadPresenter = DownloadPresenter(
        application, preferences, socialInteractor, errorReporter, downloadManagerProvider.get(),
    ) { url -> siteRegistry.get().lookup(url) }

    /** Same as [createPresenter]; the downloads list's name. */
    fun createController(): DownloadPresenter = createPresenter()

    /**
     * Its first use builds the ad manager too, through adManager.get().
     */
    private val adsManager = LazyValue { AdsManager(adManager.get()) }

    /**
     * Receives the checker's provider, not a built checker.
     */
    private val promotionManager = LazyValue { PromotionManager(application, adRemovalChecker) }

    /** Hands a screen its services (BaseActivity.onCreate). */
    fun inject(activity: BaseActivity) {
        // Only MainActivity gets fields; any other BaseActivity passes through unchanged.
        if (activity is MainActivity) {
            activity.appConfigManager = selectorConfigProvider
            activity.promotionManager = promotionManager
            activity.iabManager = billingProvider
            activity.adManager = adManager
            activity.rewardAdManager = rewardManager
            activity.preferences = preferences
            // AppAssetsManager is a single object, wrapped so the field gets a Lazy like the
            // others.
            activity.appAssets = LazyValue<AppAssets> { AppAssetsManager }
            activity.iabProductsProvider = LazyValue<billing.ProductListProvider> { AppProductListProvider() }
        }
    }

    /** Hands a fragment its services (BaseFragment / BaseTabFragment.onAttach). */
    fun inject(fragment: Fragment) {
        // Fragments other than these two are left untouched.
        if (fragment is DownloadListFragment) {
            fragment.preferences = preferences
            fragment.adManager = adManager
            fragment.rewardAdManager = rewardManager
            // A new wrapper on each injection, always around the one errorReporter.
            fragment.errorReport = LazyValue { errorReporter }
            fragment.sharedAdsProvider = adsManager
            fragment.billingProvider = billingProvider
            fragment.downloader = downloadManagerProvider
        } else if (fragment is MoreTabFragment) {
            // Unlike the other fields, this is built right here and calls adRemovalChecker.get()
            // at once. Attaching the More tab therefore builds the checker, and each injection
            // makes a new menu manager.
            fragment.menuManager = MoreTabMenuManager(application, adRemovalChecker.get())
            fragment.iabManager = billingProvider
        }
    }

    /**
     * Each call builds a new Source, always around the shared generic repository.
     */
    fun createGenericSource(): SiteDownloader =
        Source(application, jobScheduler, postExecutionThread, genericRepositoryProvider.get())

    /** Hands the app its services; called by BaseApplication.onCreate. */
    fun inject(app: MainApplication) {
        // From here on, of(context) returns this component.
        app.diComp = this
        app.configHelper = selectorConfigProvider.get()
        app.appAssets = AppAssetsManager
        // The ad manager is forced before the reward manager, whose construction then reuses it.
        app.adManager = adManager.get()
        app.rewardCoordinator = rewardManager.get()
        // Forces the download manager, so it exists from app start.
        app.downloader = downloadManagerProvider.get()
        // New Lazy wrappers around the same scheduler instances that schedulerProvider and
        // postExecutionThreadProvider return.
        app.ioScheduler = LazyValue { jobScheduler }
        app.uiScheduler = LazyValue { postExecutionThread }
    }

    companion object {
        /** The app's component; null when the context is not this app's. */
        @JvmStatic
        fun of(context: Context): DiComponent? = (context.applicationContext as? MainApplication)?.diComp
    }
}
