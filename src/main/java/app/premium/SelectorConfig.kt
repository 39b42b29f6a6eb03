/*
 * Loads the app config off the main thread and keeps the last one in a static cache. setUp runs
 * SelectorData.load on the IO dispatcher inside the tasks job and posts the outcome back to the
 * main thread; appConfig reads the cache and, when it is empty, loads synchronously on the
 * caller's thread.
 */
package app.premium

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.selector.data.SelectorData
import callbacks.BiCallback
import com.code.app.downloader.DownloadLambda
import com.code.domain.app.model.AppConfig
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Holds the current app config ([appConfig]): the remote config's defaults until a fetched
 * config arrives. [setUp] reads it and then has the remote config fetched (ActionTask).
 */
class SelectorConfig(val context: Context, val data: SelectorData) {

    /** The config loads still running; the main screen cancels them when it closes. */
    var tasks = SupervisorJob()
        /**
         * Replaced only by setUp once cancelled; other classes can cancel it but not swap it.
         */
        private set

    /** Runs the follow-up of a load on the main thread. */
    val dispatcher: Executor = Executor { Handler(Looper.getMainLooper()).post(it) }

    /**
     * Reads the config; [callback] gets (config, error) on the main thread, or, when there is no
     * config, the current one through ConfigFallbackTask.
     */
    fun setUp(callback: BiCallback? = null) {
        val done = DownloadLambda(this, callback, null)
        // Coroutines launched in a cancelled job are cancelled at once, so a fresh job is made
        // after the main screen cancelled the old one.
        if (tasks.isCancelled) tasks = SupervisorJob()
        CoroutineScope(Dispatchers.IO + tasks).launch {
            // A thrown load becomes the error argument with a null config; a blank config gives
            // null for both.
            val result = runCatching { data.load() }
            // A new Handler on the main Looper posts each delivery.
            dispatcher.execute { done(result.getOrNull(), result.exceptionOrNull()) }
        }
    }

    /**
     * A failed or empty read in appConfig is not cached, so the next access tries again, and each
     * such access gets a new empty AppConfig meanwhile.
     */
    companion object {
        /** The last config read; null until the first read ends. */
        @JvmStatic
        @Volatile
        var cachedConfig: AppConfig? = null

        /**
         * The current config. Before the first read ends it is read here from the remote config
         * (its defaults); an empty config when even that fails.
         */
        @JvmStatic
        val appConfig: AppConfig
            get() = cachedConfig
                ?: runCatching { SelectorData().load() }.getOrNull()?.also { cachedConfig = it }
                ?: AppConfig()

        /** The same as [appConfig]. */
        @JvmStatic
        val config: AppConfig
            get() = appConfig
    }
}
