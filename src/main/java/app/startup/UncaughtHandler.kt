/*
 * Wraps the previous default uncaught-exception handler.
 */
package app.startup

import app.logging.CrashReporter

/** Reports an uncaught error to the app log, then hands it to the handler that was set before. */
class UncaughtHandler(private val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        CrashReporter.instance.logError("Uncaught in ${thread.name}", error)
        // Logging comes first because the previous handler may end the process; with no previous
        // handler nothing follows the log.
        previous?.uncaughtException(thread, error)
    }
}
