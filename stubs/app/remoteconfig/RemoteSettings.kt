// Stand-in for Firebase Remote Config (FirebaseRemoteConfig, under the name the app uses). There is
// no remote fetch: it serves the defaults that the app stores (from its defaults XML) and whatever
// was activated from the fetched store (which only a test's own call can fill).
package app.remoteconfig

import android.content.Context
import app.concurrent.ImmediateExecutor
import app.config.FetchSettings
import app.remoteconfig.internal.ConfigCacheClient
import app.remoteconfig.internal.ConfigContainer
import app.remoteconfig.internal.FetchHandler
import app.remoteconfig.internal.RealtimeHandler
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executor

class RemoteSettings(val context: Context) {
    /**
     * Every task here is already complete when returned, so onSuccessTask continuations run at
     * once on the calling thread, while Firebase's tasks complete later.
     */
    val executor: Executor = ImmediateExecutor.INSTANCE
    val defaultsStore = ConfigCacheClient()
    val fetchedStore = ConfigCacheClient()
    val activatedStore = ConfigCacheClient()
    val fetchHandler = FetchHandler(context, fetchedStore, executor)
    val realtimeHandler = RealtimeHandler()

    fun setConfigSettings(settings: FetchSettings) {
        fetchHandler.metadata.setConfigSettings(settings)
    }

    /** Fetch (a no-op here) and then [activate]. */
    fun fetchAndActivate(): Task<Boolean> =
        fetchHandler.fetchIfCacheExpiredAndNotThrottled(fetchedStore.get(), fetchHandler.minimumFetchInterval(), fetchHandler.customHeaders)
            .onSuccessTask(executor) { activate() }

    /** Makes the fetched values active if they are newer; the task answers whether they were. */
    fun activate(): Task<Boolean> {
        val fetched = fetchedStore.current ?: return Tasks.forResult(false)
        val active = activatedStore.current
        if (active != null && !fetched.fetchTime.after(active.fetchTime)) return Tasks.forResult(false)
        activatedStore.put(fetched)
        return Tasks.forResult(true)
    }

    fun getString(key: String): String =
        activatedStore.current?.getString(key) ?: defaultsStore.current?.getString(key) ?: ""

    /** For tests: stores [values] as the fetched config, made active by the next [activate]. */
    fun setFetchedValues(values: Map<String, String>) {
        // Every container built this way has fetch time Date(0), so once one is active, a later
        // call never counts as newer and activate answers false.
        val builder = ConfigContainer.newBuilder()
        builder.values = org.json.JSONObject(values)
        fetchedStore.put(builder.build())
    }
}
