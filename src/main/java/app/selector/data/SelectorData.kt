/*
 * Reads the app config JSON from the remote settings and parses it with Gson.
 */
package app.selector.data

import app.platform.PlatformApp
import app.remoteconfig.RemoteSettings
import app.remoteconfig.RemoteSettingsComponent
import com.code.domain.app.model.AppConfig
import com.google.gson.Gson
import javax.inject.Inject

/**
 * Where the app config comes from: the JSON the remote config holds under [KEY] (its defaults
 * XML until a fetched config is activated).
 */
class SelectorData @Inject constructor() {

    /**
     * Looked up from the platform component on every access, never cached here.
     */
    val remoteSettings: RemoteSettings
        get() = (PlatformApp.getInstance().get(RemoteSettingsComponent::class.java) as RemoteSettingsComponent)
            .getDefault()

    /** The config the remote config holds now, or null when it holds none. */
    fun load(): AppConfig? {
        val json = remoteSettings.getString(KEY)
        // Blank means no config; malformed JSON makes Gson throw, which SelectorConfig catches
        // with runCatching.
        return if (json.isBlank()) null else Gson().fromJson(json, AppConfig::class.java)
    }

    companion object {
        const val KEY = "app_config"
    }
}
