// Stand-in for Crashlytics' Settings and SettingsJsonTransform (not served).
package app.settings

import app.common.SettingsHelper
import org.json.JSONObject

class Settings(val version: Int, val json: JSONObject)

interface SettingsTransform {
    fun parse(helper: SettingsHelper, json: JSONObject): Settings
}
