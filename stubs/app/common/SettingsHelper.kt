// Stand-in for Crashlytics' settings v3 transform (it reads the version and cache duration).
package app.common

import app.settings.Settings
import app.settings.SettingsTransform
import org.json.JSONObject

class SettingsHelper(kind: Int) : SettingsTransform {
    override fun parse(helper: SettingsHelper, json: JSONObject): Settings =
        Settings(json.optInt("settings_version", 0), json)
}
