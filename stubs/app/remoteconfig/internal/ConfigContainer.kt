// Stand-in for Firebase Remote Config's ConfigContainer: one set of config values with its time.
package app.remoteconfig.internal

import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/**
 * Keeps only values and fetch time, unlike Firebase's container, which also keeps entries,
 * metadata and version.
 */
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

    class Builder {
        var values: JSONObject? = JSONObject()
        val date: Date? = Date(0L)
        val entries: JSONArray? = JSONArray()
        val metadata: JSONObject? = JSONObject()
        val version: Long = 0L

        fun build() = ConfigContainer(values, date, entries, metadata, version)
    }

    companion object {
        fun newBuilder(): Builder = Builder()
    }
}
