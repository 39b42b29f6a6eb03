/*
 * Chains a config fetch after the task that reads the cached config. then() passes the finished
 * cache task, the minimum interval in seconds and the extra headers to the fetch handler, and
 * returns its task, so the chain ends with the fetch response.
 */
package app.callbacks

import app.remoteconfig.internal.ConfigContainer
import app.remoteconfig.internal.FetchHandler
import app.remoteconfig.internal.FetchResponse
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task

/** Fetches the remote config once the cached config is read, unless the cache is still fresh. */
class FetchContinuation(
    private val handler: FetchHandler,
    private val minimumIntervalSeconds: Long,
    private val headers: Map<String, String>,
) : Continuation<ConfigContainer?, Task<FetchResponse>> {
    /**
     * The whole cache task is handed on, not its result, so this runs even when reading the cache
     * failed.
     */
    override fun then(cached: Task<ConfigContainer?>): Task<FetchResponse> =
        handler.fetchIfCacheExpiredAndNotThrottled(cached, minimumIntervalSeconds, headers)
}
