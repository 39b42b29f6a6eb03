// Stand-in for Firebase Remote Config's fetch side (ConfigFetchHandler, ConfigMetadataClient,
// ConfigCacheClient, the fetch type and the realtime handler). No network: a fetch answers with
// no new config; the realtime handler never receives an update.
package app.remoteconfig.internal

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.config.FetchSettings
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executor

/** Holds one config set in memory (the real one also keeps a file). */
class ConfigCacheClient {
    @Volatile
    var current: ConfigContainer? = null
        private set

    fun put(container: ConfigContainer): Task<ConfigContainer> {
        current = container
        return Tasks.forResult(container)
    }

    fun get(): Task<ConfigContainer?> = Tasks.forResult(current)
}

class FetchMetadata(context: Context) {
    val preferences: SharedPreferences =
        context.getSharedPreferences("frc_settings", Context.MODE_PRIVATE)

    fun setConfigSettings(settings: FetchSettings) {
        preferences.edit()
            .putLong("fetch_timeout_in_seconds", settings.fetchTimeoutSeconds)
            .putLong("minimum_fetch_interval_in_seconds", settings.intervalSeconds)
            .apply()
    }
}

class FetchResponse

class FetchHandler(context: Context, val cache: ConfigCacheClient, val executor: Executor) {
    val metadata = FetchMetadata(context)
    val customHeaders: Map<String, String> = HashMap()

    fun minimumFetchInterval(): Long =
        metadata.preferences.getLong("minimum_fetch_interval_in_seconds", DEFAULT_MINIMUM_FETCH_INTERVAL)

    /** There is no server: the answer holds no new config. */
    fun fetchIfCacheExpiredAndNotThrottled(
        cachedFetchConfigs: Task<ConfigContainer?>,
        minimumFetchIntervalSeconds: Long,
        headers: Map<String, String>
    ): Task<FetchResponse> {
        // The cached configs and the minimum interval are ignored, and customHeaders is always
        // empty, so the logged fetch type is null; Firebase skips a fetch only while the cache is
        // younger than that interval.
        Log.d("FirebaseRemoteConfig", "fetch skipped: no remote config here (${headers["X-Firebase-RC-Fetch-Type"]})")
        return Tasks.forResult(FetchResponse())
    }

    companion object {
        const val DEFAULT_MINIMUM_FETCH_INTERVAL = 43200L
    }
}

enum class FetchType(private val value: String) {
    BASE("BASE");

    fun value(): String = value
}

/** Realtime updates: [e] holds the update listeners; [c] starts listening (no stream here: nothing happens). */
class RealtimeHandler {
    @JvmField
    val e: LinkedHashSet<Any> = LinkedHashSet()

    fun c() {}
}
