// Stand-in for Firebase core (FirebaseApp, under the name the app uses), which no registry serves.
// It holds the components the app asks for: installations, crash reporting and remote config.
package app.platform

import android.content.Context
import app.crash.CrashCollector
import app.ids.IdProvider
import app.ids.IdProviderApi
import app.remoteconfig.RemoteSettingsComponent

class PlatformApp private constructor(val context: Context, name: String, options: PlatformOptions) {
    private val components = HashMap<Class<*>, Any>()

    /** The component registered for [type], created on first use. */
    @Synchronized
    fun get(type: Class<*>): Any? = components.getOrPut(type) {
        when (type) {
            IdProviderApi::class.java -> IdProvider(context)
            CrashCollector::class.java -> CrashCollector()
            RemoteSettingsComponent::class.java -> RemoteSettingsComponent(context)
            else -> return null
        }
    }

    companion object {
        private val apps = HashMap<String, PlatformApp>()

        /** Starts the app [name]; a new start (a new process or test) replaces the earlier one. */
        @Synchronized
        fun initialize(context: Context, name: String, options: PlatformOptions): PlatformApp =
            PlatformApp(context.applicationContext ?: context, name, options).also { apps[name] = it }

        @Synchronized
        fun getInstance(): PlatformApp = apps["[DEFAULT]"]
            ?: throw IllegalStateException("Default PlatformApp is not initialized in this process.")
    }
}
