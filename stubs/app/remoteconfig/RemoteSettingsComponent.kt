// Stand-in for Firebase Remote Config's RemoteConfigComponent: holds the default instance.
package app.remoteconfig

import android.content.Context

class RemoteSettingsComponent(private val context: Context) {
    private val instance by lazy { RemoteSettings(context) }

    fun getDefault(): RemoteSettings = instance
}
