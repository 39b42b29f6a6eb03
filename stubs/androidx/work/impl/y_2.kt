// Stand-in for a class the shrinker merged into this package (y): kind 2 is Remote Config's
// setConfigSettingsAsync callable, which stores the settings in the config's metadata.
package androidx.work.impl

import app.config.FetchSettings
import app.remoteconfig.RemoteSettings
import java.util.concurrent.Callable

class y_2(val kind: Int, private val remoteSettings: RemoteSettings, private val settings: FetchSettings) : Callable<Void?> {
    override fun call(): Void? {
        remoteSettings.setConfigSettings(settings)
        return null
    }
}
