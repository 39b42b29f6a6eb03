/*
 * Parses HLS playlist text line by line. Tags set a pending duration, byte range or variant
 * attribute string, and the next uri line uses them up. A plain uri becomes a segment that takes
 * the pending duration and range, which then reset. This keeps the segment, duration and range
 * lists the same length, indexed together.
 */
package playlist

import java.net.URL

/** Byte range of a segment inside its resource (#EXT-X-BYTERANGE); [length] < 0 means the whole resource. */
data class SegmentInfo(val length: Long, val offset: Long) {
    companion object {
        @JvmField
        val EMPTY = SegmentInfo(-1L, 0L)
    }
}

/** One quality of a master playlist. */
data class Variant(val url: String, val bandwidth: Long, val resolution: String?)

/**
 * A parsed m3u8: for a media playlist its [segments] (absolute urls), their durations in seconds
 * ([keys]) and byte ranges ([ranges]); for a master playlist its [variants].
 */
class HlsPlaylist(
    val segments: List<String>,
    val keys: List<Double>,
    val ranges: List<SegmentInfo>,
    val variants: List<Variant>
) {
    val isMaster: Boolean
        get() = variants.isNotEmpty()

    companion object {
        /** Parses the playlist [text] loaded from [base]. */
        @JvmStatic
        fun parse(base: URL, text: String): HlsPlaylist {
            val segments = ArrayList<String>()
            val durations = ArrayList<Double>()
            val ranges = ArrayList<SegmentInfo>()
            val variants = ArrayList<Variant>()
            var duration = 0.0
            var range = SegmentInfo.EMPTY
            var nextRangeOffset = 0L
            var streamInf: String? = null
            for (raw in text.lineSequence()) {
                val line = raw.trim()
                when {
                    line.isEmpty() -> Unit
                    line.startsWith("#EXTINF:") ->
                        duration = line.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() ?: 0.0
                    line.startsWith("#EXT-X-BYTERANGE:") -> {
                        val spec = line.substringAfter(':')
                        val length = spec.substringBefore('@').trim().toLong()
                        // Without @ the range continues from the previous one: "1000@200" gives
                        // offset 200 and a next offset of 1200, and a following "500" then gives
                        // offset 1200. A non-numeric length or offset throws
                        // NumberFormatException.
                        val offset = if (spec.contains('@')) spec.substringAfter('@').trim().toLong() else nextRangeOffset
                        range = SegmentInfo(length, offset)
                        nextRangeOffset = offset + length
                    }
                    line.startsWith("#EXT-X-STREAM-INF:") -> streamInf = line.substringAfter(':')
                    line.startsWith("#") -> Unit
                    streamInf != null -> {
                        val attributes = streamInf
                        variants.add(
                            Variant(
                                URL(base, line).toString(),
                                attribute(attributes, "BANDWIDTH")?.toLongOrNull() ?: 0L,
                                attribute(attributes, "RESOLUTION")
                            )
                        )
                        // Clearing it makes only the first uri after each #EXT-X-STREAM-INF a
                        // variant.
                        streamInf = null
                    }
                    else -> {
                        segments.add(URL(base, line).toString())
                        durations.add(duration)
                        ranges.add(range)
                        duration = 0.0
                        range = SegmentInfo.EMPTY
                    }
                }
            }
            return HlsPlaylist(segments, durations, ranges, variants)
        }

        private fun attribute(attributes: String, name: String): String? =
            Regex("(?:^|,)$name=(\"[^\"]*\"|[^,]*)").find(attributes)?.groupValues?.get(1)?.trim('"')
    }
}
