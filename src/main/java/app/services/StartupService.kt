/*
 * Constructing it installs the debug logging tree.
 */
package app.services

import timber.log.Timber

/**
 * The app-start work done once per process: the app's log (CrashReporter, on Timber) gets its
 * output, the debug tree, which writes to Logcat.
 */
class StartupService {
    init {
        // Planting only when no tree exists keeps a second construction from doubling every log
        // line.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
    }
}
