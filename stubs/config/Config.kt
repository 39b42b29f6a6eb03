// Stand-in for Crashlytics' settings types (SettingsJsonTransform and Settings), not served.
package config

import org.json.JSONObject
import options.ConsentOptions
import requests.RequestOptions
import retry.RetryPolicy

interface ConfigFactory {
    fun createConfig(options: RequestOptions, payload: JSONObject): RequestConfig
}

/**
 * Drops its arguments; Crashlytics' Settings keeps them as fields.
 */
class RequestConfig(
    expiresAtMillis: Long,
    retryPolicy: RetryPolicy,
    consentOptions: ConsentOptions,
    onDemandUploadRatePerMinute: Double,
    onDemandBackoffBase: Double,
    onDemandBackoffStepDurationSeconds: Int
)
