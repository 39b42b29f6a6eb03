/*
 * Routes every app log call through one method that splits out a throwable and forwards to Timber
 * at a fixed priority per method. The companion exposes one shared instance and static short
 * forms, so Java callers reach it without creating a reporter.
 */
package app.logging

import android.util.Log
import timber.log.Timber

/**
 * The app's log, with Timber underneath. Each argument list may hold one Throwable: it is logged
 * with its stack trace, the other arguments are joined into the message.
 */
open class CrashReporter {
    open fun logVerbose(vararg args: Any?) = log(Log.VERBOSE, args)
    open fun logDebug(vararg args: Any?) = log(Log.DEBUG, args)
    /**
     * resetAll logs at INFO and clearCache at ASSERT; neither resets or clears anything.
     */
    open fun resetAll(vararg args: Any?) = log(Log.INFO, args)
    open fun logWarning(vararg args: Any?) = log(Log.WARN, args)
    open fun logError(vararg args: Any?) = log(Log.ERROR, args)
    open fun clearCache(vararg args: Any?) = log(Log.ASSERT, args)

    private fun log(priority: Int, args: Array<out Any?>) {
        // When several arguments are Throwables only the last is attached; the others stay in the
        // message as text. Removal is by identity, e.g. ("failed", e) logs the message failed with
        // e's stack trace, and null arguments print as null.
        val error = args.lastOrNull { it is Throwable } as Throwable?
        Timber.log(priority, error, args.filter { it !== error }.joinToString(" "))
    }

    /**
     * The short forms the app's files call; each goes to [instance]. logDebug and logError are not
     * @JvmStatic: the class has instance methods with their signatures.
     */
    companion object {
        /**
         * The single shared reporter that every static form and the reporters list use.
         */
        @JvmField
        val instance = CrashReporter()

        /** Every reporter; AppMediator's logs go to each. */
        @JvmField
        val reporters: List<CrashReporter> = listOf(instance)

        @JvmStatic fun trace(vararg args: Any?) = instance.logVerbose(*args)
        fun logDebug(vararg args: Any?) = instance.logDebug(*args)
        @JvmStatic fun debug(vararg args: Any?) = instance.logDebug(*args)
        @JvmStatic fun warn(vararg args: Any?) = instance.logWarning(*args)
        fun logError(vararg args: Any?) = instance.logError(*args)
        @JvmStatic fun error(vararg args: Any?) = instance.logError(*args)
        @JvmStatic fun logException(vararg args: Any?) = instance.logError(*args)
        @JvmStatic fun report(vararg args: Any?) = instance.logError(*args)
    }
}
