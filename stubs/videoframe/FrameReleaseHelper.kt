// Stand-in for ExoPlayer's VideoFrameReleaseHelper vsync fields (private in ExoPlayer).
package videoframe

class FrameReleaseHelper {
    var vsyncDurationNs = -9223372036854775807L
    var vsyncOffsetNs = -9223372036854775807L
}
