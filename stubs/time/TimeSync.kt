// Stand-in for ExoPlayer's SntpClient state (package-private in ExoPlayer): no time sync here.
package time

object TimeSync {
    @JvmField
    val lock = Any()
    @JvmField
    var synced = false
    @JvmField
    var offsetMs = 0L
}
