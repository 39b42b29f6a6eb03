// Stand-in for Firebase Remote Config's ConfigContainer: one set of config values with its time.
package app.remoteconfig.internal

import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

class ConfigContainer(
    values: JSONObject?,
    date: Date?,
    entries: JSONArray?,
    metadata: JSONObject?,
    version: Long
) {
    val configs: JSONObject = values ?: JSONObject()
    val fetchTime: Date = date ?: Date(0L)

    fun getString(key: String): String? = if (configs.has(key)) configs.optString(key) else null

    fun toMap(): Map<String, String> {
        val map = HashMap<String, String>()
        configs.keys().forEach { map[it] = configs.optString(it) }
        return map
    }

    class Builder {
        var values: JSONObject? = JSONObject()
        var date: Date? = Date(0L)
        var entries: JSONArray? = JSONArray()
        var metadata: JSONObject? = JSONObject()
        var version: Long = 0L

        fun build() = ConfigContainer(values, date, entries, metadata, version)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
