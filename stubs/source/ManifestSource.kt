// Stand-in for ExoPlayer's DashMediaSource internals (its private time offset and manifest reload)
// that the merged SNTP callback touches.
package source

interface ManifestSource {
    var timeOffsetMs: Long
    fun refresh(scheduleRefresh: Boolean)
}
