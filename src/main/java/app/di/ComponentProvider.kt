/*
 * Builds one of several app objects, chosen by a kind number, so a single provider class can back
 * many bindings. get() reads the source holder for a Context or a ready value, and reads the
 * dependency for a second input to the object it builds. Every kind other than 0 to 4 takes
 * another ComponentProvider as its dependency and expects that provider to yield a
 * SheetActionListener. It then fills that listener's downloader map, using the component exposed
 * by the application, so the source must yield the MainApplication instance.
 */
package app.di

import android.content.Context
import android.content.SharedPreferences
import app.premium.AdRemovalChecker
import app.encoding.EncoderHolder
import app.inject.ComponentHolder
import app.inject.InstanceHolder
import app.inject.ModelHolder
import app.inject.ValueProvider
import app.instagram.InstagramMediaRepository
import app.instagram.SettingRepository
import app.instagram.TwitchParserRepository
import app.instagram.TwitterRepository
import app.instagram.VizConfig
import app.items.DownloadItemProvider
import app.jobs.Scheduler
import app.premium.SelectorConfig
import app.selector.SelectorDataProvider
import app.selector.data.SelectorData
import app.sites.SiteDownloader
import app.thread.PostExecutionThread
import app.util.PreferencesProvider
import com.code.app.MainApplication
import com.code.app.R
import billing.BillingManager

class ComponentProvider : ValueProvider<Any> {
    /**
     * Kinds 0 to 4 have their own branches in get(); every other value takes the default branch,
     * including the 5 fixed by the third constructor.
     */
    val kind: Int
    /**
     * Holds the Context for kinds 0, 1, 4 and the default branch, and the post-execution thread
     * for kind 3; kind 2 passes the holder itself to ModelHolder.lazy.
     */
    val source: ComponentHolder
    /**
     * Typed Any because each kind casts it to a different type; if the wrong type is passed for a
     * kind, the cast throws ClassCastException only when get() runs, not at construction.
     */
    val dependency: Any

    constructor(holder: ComponentHolder, provider: ValueProvider<*>, kind: Int) {
        this.kind = kind
        this.source = holder
        this.dependency = provider
    }

    /**
     * Nothing is cached here, so each call builds a new object for kinds 0 to 2 and runs the whole
     * site loop again for the default branch.
     */
    override fun get(): Any {
        when (this.kind) {
            0 -> {
                val context = this.source.get() as Context
                return SheetActionListener(context, (this.dependency as DownloadItemProvider).get() as DownloadItem)
            }
            1 -> {
                val context = this.source.get() as Context
                return SelectorConfig(context, (this.dependency as SelectorDataProvider).get() as SelectorData)
            }
            2 -> {
                val lazySource = ModelHolder.lazy<BillingManager>(this.source)
                val lazyEncoder = ModelHolder.lazy<Any>(this.dependency as EncoderHolder)
                return AdRemovalChecker(lazySource, lazyEncoder)
            }
            4 -> {
                val context = this.source.get() as Context
                // Opens the preferences file named by PreferencesProvider in MODE_PRIVATE; Android
                // returns the same SharedPreferences instance for the same name within a process.
                val sharedPreferences: SharedPreferences =
                    context.getSharedPreferences(PreferencesProvider.defaultPreferencesName(context), Context.MODE_PRIVATE)
                return sharedPreferences
            }
            3 -> {
                return this.source.get() as PostExecutionThread
            }
            else -> {
                val context = this.source.get() as Context
                // The dependency must be a provider whose get() returns a SheetActionListener, as
                // kind 0 does; any other result throws ClassCastException here.
                val sheetActionListener = (this.dependency as ComponentProvider).get() as SheetActionListener
                // The cast only succeeds when the source yields the application object itself, not
                // an activity or a wrapped context.
                val instance = (context as MainApplication).diComp
                val c = instance.application

                // Registers one downloader per configured site, releasing any previous one
                for (s in context.getString(R.string.downloader_sites).split(",")) {
                    // Five names get a dedicated Source built from the scheduler, the
                    // post-execution thread and that site's repository; all other names, listed or
                    // not, get createGenericSource(). Names are matched exactly as split, without
                    // trimming, so an entry with a space beside its comma misses its branch and
                    // gets a generic source under the spaced key.
                    val item: SiteDownloader = when (s) {
                        "twitter" -> Source(c, instance.schedulerProvider.get() as Scheduler, instance.postExecutionThreadProvider.get() as PostExecutionThread, instance.twitterRepositoryProvider.get() as TwitterRepository)
                        "facebook" -> Source(c, instance.schedulerProvider.get() as Scheduler, instance.postExecutionThreadProvider.get() as PostExecutionThread, instance.facebookRepositoryProvider.get() as VizConfig)
                        "tiktok" -> instance.createGenericSource()
                        "kick" -> instance.createGenericSource()
                        "twitch" -> Source(c, instance.schedulerProvider.get() as Scheduler, instance.postExecutionThreadProvider.get() as PostExecutionThread, instance.twitchRepositoryProvider.get() as TwitchParserRepository)
                        "reddit" -> instance.createGenericSource()
                        "triller" -> instance.createGenericSource()
                        "tumblr" -> instance.createGenericSource()
                        "booyah" -> instance.createGenericSource()
                        "snackvideo" -> instance.createGenericSource()
                        "imgur" -> instance.createGenericSource()
                        "omlet" -> instance.createGenericSource()
                        "nimotv" -> instance.createGenericSource()
                        "pinterest" -> Source(c, instance.schedulerProvider.get() as Scheduler, instance.postExecutionThreadProvider.get() as PostExecutionThread, instance.pinterestRepositoryProvider.get() as SettingRepository)
                        "instagram" -> Source(c, instance.schedulerProvider.get() as Scheduler, instance.postExecutionThreadProvider.get() as PostExecutionThread, instance.instagramRepositoryProvider.get() as InstagramMediaRepository)
                        else -> instance.createGenericSource()
                    }
                    // If the dependency returns a listener whose map already holds entries, every
                    // name seen again releases its stored downloader before it is replaced.
                    val downloaders = sheetActionListener.downloaders
                    // The name is already mapped, for example when it appears twice in the list.
                    // The earlier downloader is released before it is overwritten.
                    if (downloaders.containsKey(s)) {
                        val previous: SiteDownloader? = downloaders.get(s)
                        previous?.release()
                    }
                    downloaders.put(s, item)
                }
                return sheetActionListener
            }
        }
    }

    /**
     * Sets the same fields as the first constructor, with the dependency as the first parameter;
     * the caller still chooses the kind.
     */
    constructor(value: Any, holder: ComponentHolder, kind: Int) {
        this.kind = kind
        this.dependency = value
        this.source = holder
    }

    /**
     * Fixes kind at 5, so get() takes the default branch, with sitesProvider as the provider of
     * the listener that receives the downloaders.
     */
    constructor(module: Any?, holder: InstanceHolder, sitesProvider: ComponentProvider) {
        this.kind = 5
        this.source = holder
        this.dependency = sitesProvider
    }
}
