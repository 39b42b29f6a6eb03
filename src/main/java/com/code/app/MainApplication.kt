/*
 * Sets up the application process in stages. The locale-wrapped context is applied on attach, and
 * the locale helper runs again on each configuration change. onCreate installs crash and RxJava
 * error handlers, finds the current process name and returns early in the downloader process. In
 * any other process it loads native libraries, starts the platform SDK and OneSignal, and creates
 * site repositories through diComp. It then configures remote settings, loads XML defaults, chains
 * fetch and activation, and registers an update listener; it ends by starting the downloader and
 * wiring the ad manager's activity tracker. onCreate reads diComp, downloader and adManager, so
 * these must be set before those lines run or they throw UninitializedPropertyAccessException.
 */
package com.code.app

import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.Log
import app.base.BaseApplication
import app.callbacks.FetchContinuation
import app.callbacks.TaskCallback
import app.concurrent.ImmediateExecutor
import app.config.FetchSettings
import app.crash.CrashCollector
import app.di.DiComponent
import app.downloader.query.AppHelpers
import app.ids.IdProvider
import app.ids.IdProviderApi
import app.inject.lazy.LazyValue
import app.instagram.GenericRepository
import app.instagram.InstagramMediaRepository
import app.instagram.SettingRepository
import app.instagram.TwitchParserRepository
import app.instagram.TwitterRepository
import app.instagram.VizConfig
import app.jobs.JobHooks
import app.lifecycle.ActivityCallbacks
import app.logging.CrashReporter
import app.platform.PlatformApp
import app.platform.PlatformOptions
import app.premium.SelectorConfig
import app.remoteconfig.ActivateContinuation
import app.remoteconfig.RemoteSettings
import app.remoteconfig.RemoteSettingsComponent
import app.remoteconfig.internal.ConfigContainer
import app.remoteconfig.internal.FetchHandler
import app.remoteconfig.internal.FetchType
import app.services.StartupService
import app.startup.AppTaskListener
import app.startup.ConfigUpdateListener
import app.startup.ImageLoaderConfig
import app.startup.UncaughtHandler
import app.tracking.ActivityTracker
import app.tracking.ActivityTrackerObserver
import com.adsource.lib.AdManager
import com.code.app.downloader.Downloader
import com.code.app.view.main.reward.RewardManager
import com.code.data.utils.DataUtils
import com.code.domain.logic.model.AppAssets
import com.google.android.gms.tasks.Tasks
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import androidx.lifecycle.ProcessLifecycleOwner
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.concurrent.Callable

class MainApplication : BaseApplication() {

    lateinit var rewardCoordinator: RewardManager
    lateinit var appAssets: AppAssets
    lateinit var ioScheduler: LazyValue<*>
    lateinit var uiScheduler: LazyValue<*>
    lateinit var adManager: AdManager
    lateinit var configHelper: SelectorConfig
    /**
     * Also read by ComponentProvider's default branch, which casts its context to this class to
     * reach the component.
     */
    lateinit var diComp: DiComponent
    lateinit var downloader: Downloader

    companion object {
        const val DEFAULT_VALUE = 0

        /**
         * RxJava reads these purge settings once, when its scheduler pool classes initialise, so
         * they must be set before then; the three keys apply one period to RxJava 1, 2 and 3,
         * since 3600000 ms and 3600 s are equal.
         */
        init {
            System.setProperty("rx.scheduler.jdk6.purge-frequency-millis", "3600000")
            System.setProperty("rx2.purge-period-seconds", "3600")
            System.setProperty("rx3.purge-period-seconds", "3600")
        }
    }

    /**
     * The superclass receives the context returned by AppHelpers.withAppLocale instead of the raw
     * base, so later lookups through this application use that returned context.
     */
    public override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppHelpers.withAppLocale(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppHelpers.withAppLocale(this)
    }

    override fun onCreate() {
        super.onCreate()
        AppHelpers.createNotificationChannels(this)
        // The current handler must be read before it is replaced, because afterwards it can no
        // longer be fetched; UncaughtHandler receives it.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(UncaughtHandler(defaultHandler))
        // The global RxJava handler receives errors that cannot be delivered to any subscriber;
        // without one, RxJava passes them to the thread's uncaught handler.
        RxJavaPlugins.setErrorHandler(ImageLoaderConfig.DEFAULT)
        // Stays empty if the ActivityManager or its process list is missing or no entry has this
        // pid; the early return then does not apply and full setup runs.
        var processName = ""
        val myPid = android.os.Process.myPid()
        val manager = getSystemService(ACTIVITY_SERVICE) as? ActivityManager
        if (manager != null && manager.runningAppProcesses != null) {
            for (info in manager.runningAppProcesses) {
                if (info.pid == myPid) {
                    processName = info.processName
                }
            }
        }
        CrashReporter.instance.logDebug(processName)
        // The downloader process needs none of the initialisation below
        if (processName == "com.videodownloader.twitchvoddownloader.downloadtwitchvideo:downloader") return
        System.loadLibrary("sa")
        DataUtils
        System.loadLibrary("native-lib")
        // Each SDK start has its own try, so a failure only calls CrashReporter.clearCache() and
        // setup continues with the next step.
        try {
            val options = PlatformOptions.fromResource(this)
            // If the resource yields null options, the !! throws inside this try and lands in the
            // same catch.
            PlatformApp.initialize(this, "[DEFAULT]", options!!)
            (PlatformApp.getInstance().get(IdProviderApi::class.java) as IdProvider).getId().addOnCompleteListener(TaskCallback(this))
        } catch (th: Throwable) {
            CrashReporter.instance.clearCache()
        }
        try {
            com.onesignal.OneSignal.initWithContext(this, "YOUR_ONESIGNAL_APP_ID")
        } catch (th: Throwable) {
            CrashReporter.instance.clearCache()
        }

        diComp.startupServiceProvider.get() as StartupService
        diComp.selectorConfigProvider.get().setUp()

        // Creates the repository of every configured site
        val split = getString(R.string.downloader_sites).split(",")
        val size = split.size
        var index = 0
        while (index < size) {
            val s = split[index]
            when (s) {
                "twitter"   -> diComp.twitterRepositoryProvider.get() as TwitterRepository
                "facebook"  -> diComp.facebookRepositoryProvider.get() as VizConfig
                "twitch"    -> diComp.twitchRepositoryProvider.get() as TwitchParserRepository
                "pinterest" -> diComp.pinterestRepositoryProvider.get() as SettingRepository
                "instagram" -> diComp.instagramRepositoryProvider.get() as InstagramMediaRepository
                "booyah", "triller", "nimotv", "reddit", "tiktok", "tumblr",
                "kick", "snackvideo", "imgur", "omlet" -> diComp.genericRepositoryProvider.get() as GenericRepository
            }
            index++
        }

        try {
            // A missing component is turned into an exception, so it takes the same catch path as
            // a failed start.
            val crashCollector = PlatformApp.getInstance().get(CrashCollector::class.java) as CrashCollector?
                ?: throw NullPointerException("FirebaseCrashlytics component is not present.")
            crashCollector.start()
        } catch (th: Throwable) {
            CrashReporter.instance.clearCache()
        }

        val remoteSettings: RemoteSettings =
            (PlatformApp.getInstance().get(RemoteSettingsComponent::class.java) as RemoteSettingsComponent).getDefault()
        val builder = FetchSettings()
        builder.intervalSeconds = 3600L
        // The interval is copied from the first FetchSettings into a second, so the settings
        // submitted carry an interval of 3600 seconds.
        val settings = FetchSettings()
        settings.intervalSeconds = builder.intervalSeconds
        // setConfigSettings runs on the remote settings executor, not on the main thread that runs
        // onCreate.
        AppHelpers.submitCallable(remoteSettings.executor, Callable { remoteSettings.setConfigSettings(settings) })

        // Reads the key/value defaults from the bundled XML resource
        val context = remoteSettings.context
        // Anything collected before a parse error is kept; an empty or partial map still becomes
        // the defaults container below.
        val defaults = HashMap<String, String>()
        try {
            val resources: Resources? = context.resources
            if (resources == null) {
                Log.e("FirebaseRemoteConfig",
                    "Could not find the resources of the current context while trying to set defaults from an XML.")
            } else {
                val xml: XmlPullParser = resources.getXml(2132148228)
                // A pair is stored only at a closing entry tag. For
                // <entry><key>a</key><value>1</value></entry>, the text events set key to a and
                // value to 1, and the closing entry tag stores a=1 and clears both. Any closing
                // tag clears tagName, so text between tags is ignored. An entry missing either
                // part is dropped with a warning, and a repeated key overwrites the earlier value.
                var eventType = xml.eventType
                var tagName: String? = null
                var key: String? = null
                var value: String? = null
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tagName = xml.name
                    } else if (eventType == XmlPullParser.END_TAG) {
                        if (xml.name == "entry") {
                            if (key != null && value != null) {
                                defaults[key] = value
                            } else {
                                Log.w("FirebaseRemoteConfig",
                                    "An entry in the defaults XML has an invalid key and/or value tag.")
                            }
                            key = null
                            value = null
                        }
                        tagName = null
                    } else if (eventType == XmlPullParser.TEXT && tagName != null) {
                        // Text under any tag other than key or value only logs a warning and sets
                        // nothing.
                        when (tagName) {
                            "key" -> key = xml.text
                            "value" -> value = xml.text
                            else -> Log.w("FirebaseRemoteConfig",
                                "Encountered an unexpected tag while parsing the defaults XML.")
                        }
                    }
                    eventType = xml.next()
                }
            }
        } catch (e: XmlPullParserException) {
            Log.e("FirebaseRemoteConfig", "Encountered an error while parsing the defaults XML file.", e)
        } catch (e: IOException) {
            Log.e("FirebaseRemoteConfig", "Encountered an error while parsing the defaults XML file.", e)
        }

        // If building the container throws JSONException, the error is logged and container
        // becomes null, so the defaults store is not written.
        val container = try {
            val containerBuilder = ConfigContainer.newBuilder()
            containerBuilder.values = JSONObject(defaults)
            ConfigContainer(
                containerBuilder.values as JSONObject?,
                containerBuilder.date as Date?,
                containerBuilder.entries as JSONArray?,
                containerBuilder.metadata as JSONObject?,
                containerBuilder.version
            )
        } catch (e: JSONException) {
            Log.e("FirebaseRemoteConfig", "The provided defaults map could not be processed.", e)
            AppHelpers.completedTask(null)
            null
        }
        if (container != null) {
            // The store is written asynchronously; onCreate does not wait for the put to finish.
            remoteSettings.defaultsStore.put(container).onSuccessTask(ImmediateExecutor.INSTANCE) { Tasks.forResult<Void>(null) }
        }

        val fetchHandler = remoteSettings.fetchHandler
        // Uses the saved minimum interval, or FetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL when the
        // preferences hold none.
        val minimumInterval = fetchHandler.metadata.preferences
            .getLong("minimum_fetch_interval_in_seconds", FetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL)
        // Copying into a new HashMap keeps the added fetch-type header out of the handler's own
        // map.
        val headers = HashMap(fetchHandler.customHeaders)
        headers.put("X-Firebase-RC-Fetch-Type", FetchType.BASE.value() + "/1")
        // The cache is read on the handler's executor, and FetchContinuation then runs with the
        // interval and headers. Its result is replaced by an empty one, and activation runs on the
        // settings executor. Each onSuccessTask step runs only if the step before succeeded, while
        // AppTaskListener is told of success or failure.
        fetchHandler.cache.get().continueWithTask(fetchHandler.executor, FetchContinuation(fetchHandler, minimumInterval, headers))
            .onSuccessTask(ImmediateExecutor.INSTANCE) { Tasks.forResult<Void>(null) }
            .onSuccessTask(remoteSettings.executor, ActivateContinuation(remoteSettings))
            .addOnCompleteListener(AppTaskListener(this))

        val updateListener = ConfigUpdateListener(remoteSettings, this)
        val realtimeHandler = remoteSettings.realtimeHandler
        // The listener is added and the next call made under the handler's monitor, so no other
        // block synchronized on that object runs between them.
        synchronized(realtimeHandler) {
            (realtimeHandler.e as LinkedHashSet<Any>).add(updateListener)
            realtimeHandler.c()
        }

        JobHooks.register(downloader.config)
        downloader.start()

        // The tracker's listener is set before the lifecycle callbacks are registered, so the
        // first activity event already finds MultiCallback in place.
        val tracker = adManager.activityTrackerProvider().get() as ActivityTracker
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        val sessionListener = app.bridge.MultiCallback(this)
        tracker.listener = sessionListener
        tracker.application.registerActivityLifecycleCallbacks(ActivityCallbacks(tracker, 3))
        // ProcessLifecycleOwner reports start and stop for the app process as a whole rather than
        // for single activities, and the observer receives those events.
        lifecycle.addObserver(ActivityTrackerObserver(tracker))
    }
}
