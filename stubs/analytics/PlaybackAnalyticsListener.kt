// Stand-in for the parts of ExoPlayer's AnalyticsListener that the merged events call (the real
// listener's methods also take an EventTime).
package analytics

import com.google.android.exoplayer2.q0_2
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.source.LoadEventInfo

interface PlaybackAnalyticsListener {
    fun onLoadError(loadData: LoadEventInfo) {}
    fun onPlaybackUpdate(playback: q0_2) {}
    fun onDecoderStats(stats: DecoderCounters) {}
}

