// Stand-in for play-services-ads' preload task and overlay controller (merged into MultiTypeHolder).
package app.ads

class AdLoadTask(val cache: Any?, val request: Any?, val ad: Any?)

open class OverlayController {
    var overlayTag: String? = null
    var overlayInfo: Any? = null
    var overlayShown = false
    /** Sends an overlay event to the ad's web view: there is none here. */
    open fun dispatch(name: String, args: HashMap<String, String>) {}
}
