// Stand-in for ExoPlayer's AnalyticsListener parts and collector as the merged events use them.
package analytics

import com.google.android.exoplayer2.q0_2
import decoding.DecoderStats
import mediasource.LoadData

interface PlaybackAnalyticsListener {
    fun onLoadError(loadData: LoadData) {}
    fun onPlaybackUpdate(playback: q0_2) {}
    fun onDecoderStats(stats: DecoderStats) {}
}

interface AnalyticsCollector
