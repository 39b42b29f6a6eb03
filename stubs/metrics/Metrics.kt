// Stand-in for datatransport's ClientMetrics and LogEventDropped.Reason.
package metrics

/**
 * Keeps none of its arguments, unlike ClientMetrics, which returns each of them from a getter.
 */
class ClientMetrics(window: Any?, logSources: List<Any?>, globalState: Any?, appNamespace: String)

enum class DropReason { MESSAGE_TOO_OLD }
