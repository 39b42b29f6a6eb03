// Stand-in for ExoPlayer's MediaCodecUtil.ScoreProvider (package-private in ExoPlayer).
package codec

interface ScoreProvider {
    fun getScore(item: Any?): Int
}
