// Stand-in for datatransport's ClientMetrics and LogEventDropped.Reason.
package metrics

class ClientMetrics(val window: Any?, val logSources: List<Any?>, val globalState: Any?, val appNamespace: String)

enum class DropReason { REASON_UNKNOWN, MESSAGE_TOO_OLD, CACHE_FULL, PAYLOAD_TOO_BIG, MAX_RETRIES_REACHED, INVALID_PAYLOAD, SERVER_ERROR }
