/*
 * A single shared error consumer that logs at warning level.
 */
package app.startup

import app.logging.CrashReporter
import io.reactivex.rxjava3.functions.Consumer

/**
 * The RxJava error hook: an error no subscriber could take (e.g. from a lookup already disposed)
 * is logged instead of crashing the app.
 */
object ImageLoaderConfig {
    @JvmField
    val DEFAULT = Consumer<Throwable> { CrashReporter.instance.logWarning("Undeliverable Rx error", it) }
}
