// Stand-in for ExoPlayer's MediaCodecUtil internals (the private ScoreProvider, the codec info and
// the alternative MIME type of a format) as the merged scorer uses them.
package codec

import com.google.android.exoplayer2.K_2

interface ScoreProvider {
    fun getScore(item: Any?): Int
}

open class CodecInfo(val mimeType: String?, private val supported: Set<String>) {
    open fun isFormatSupported(format: K_2, checkPerformance: Boolean): Boolean = format.N in supported
}

object CodecSupport {
    /** Dolby Vision streams may also play on an HEVC or AVC decoder. */
    @JvmStatic
    fun alternativeMimeType(format: K_2): String? =
        if (format.N == "video/dolby-vision") "video/hevc" else null
}
