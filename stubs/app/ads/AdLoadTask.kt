// Stand-in for play-services-ads' preload task and overlay controller (merged into MultiTypeHolder).
package app.ads

class AdLoadTask(val cache: Any?, val request: Any?, val ad: Any?)

open class OverlayController {
    var overlayTag: String? = null
    var overlayInfo: Any? = null
    var overlayShown = false
    val events = ArrayList<Pair<String, Map<String, String>>>()

    open fun dispatch(name: String, args: HashMap<String, String>) {
        events.add(name to args)
    }
}
