/*
 * Wraps Timber and tags every line with tag. debug and d make the same call, and error passes the
 * throwable through.
 */
package engine

import timber.log.Timber

/** Logger of the download engine; [tag] names the engine in the log. */
class EngineLogger(@Volatile var tag: String) {
    fun d(message: String) {
        Timber.tag(tag).d(message)
    }

    fun debug(message: String) = d(message)

    fun error(message: String, throwable: Throwable?) {
        Timber.tag(tag).e(throwable, message)
    }
}
