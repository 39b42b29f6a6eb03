// Stand-in for datatransport's ClientMetrics.Builder.
package builders

class MetricsBuilder(kind: Int) {
    var window: Any? = null
    var logSources: List<Any?> = ArrayList()
    var globalState: Any? = null
    var appNamespace: String = ""
}
