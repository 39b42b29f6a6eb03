/*
 * Handles realtime remote-config updates for the application.
 */
package app.startup

import app.logging.CrashReporter
import app.remoteconfig.RemoteSettings
import com.code.app.MainApplication

/** Realtime remote-config updates: the new values are activated and the app config re-read. */
class ConfigUpdateListener(private val settings: RemoteSettings, private val application: MainApplication) {
    fun onUpdate(updatedKeys: Set<String>) {
        // The changed keys are not inspected: every update activates all fetched values.
        settings.activate().addOnCompleteListener(AppTaskListener(application))
    }

    fun onError(error: Exception) {
        // Failures are only logged as warnings, with the exception attached.
        CrashReporter.instance.logWarning("Config update failed", error)
    }
}
