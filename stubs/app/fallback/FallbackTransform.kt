// Stand-in for Crashlytics' default settings transform (used for unknown versions).
package app.fallback

import app.common.SettingsHelper
import app.settings.Settings
import app.settings.SettingsTransform
import org.json.JSONObject

class FallbackTransform(kind: Int) : SettingsTransform {
    /**
     * Ignores json, which Crashlytics' transform parses.
     */
    override fun parse(helper: SettingsHelper, json: JSONObject): Settings = Settings(0, JSONObject())
}
