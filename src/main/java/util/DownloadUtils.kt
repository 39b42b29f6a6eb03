/*
 * Converts the header and extras columns between JSON text and a map or an ExtrasBundle through
 * AppMediator; null or empty text gives an empty value without any parsing.
 */
package util

import app.ads.AppMediator
import extras.ExtrasBundle
import timber.log.Timber

/** Conversions of the `requests` text columns (headers and extras are stored as JSON objects). */
object DownloadUtils {
    @JvmStatic
    fun toHeaders(json: String?): Map<String, String> =
        if (json.isNullOrEmpty()) emptyMap() else AppMediator.jsonToMap(json)

    @JvmStatic
    fun toExtras(json: String?): ExtrasBundle =
        if (json.isNullOrEmpty()) ExtrasBundle.EMPTY else AppMediator.jsonToExtras(json)

    @JvmStatic
    fun headersToString(headers: Map<String, String>): String = AppMediator.mapToJson(headers)

    @JvmStatic
    fun extrasToString(extras: ExtrasBundle): String = AppMediator.extrasToJson(extras)

    /** Notes that a failure was handled at the call site (the callers pass no exception). */
    @JvmStatic
    fun logError() {
        Timber.w("download engine error")
    }

    /**
     * reportError and logError both write the same fixed warning through Timber, with no exception
     * details.
     */
    @JvmStatic
    fun reportError() = logError()
}
