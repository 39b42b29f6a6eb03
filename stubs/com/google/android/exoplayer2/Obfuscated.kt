// Stand-in for ExoPlayer classes under the obfuscated names the merged listener code uses:
// K_2 = Format (N = sample MIME type), v0_2 = Player.Listener (x media metadata, m audio
// attributes, k video size, H metadata, v cues), b0_2 = MediaMetadata, q0_2 = playback info,
// y_2 = the player (c.o0 = its playlist metadata).
package com.google.android.exoplayer2

import audio.AudioConfig
import meta.MetadataBundle
import subtitles.SubtitleCues
import video.VideoDimensions

open class K_2(@JvmField val N: String?)

open class b0_2

open class q0_2

interface v0_2 {
    fun x(metadata: b0_2) {}
    fun m(audio: AudioConfig) {}
    fun k(size: VideoDimensions) {}
    fun H(metadata: MetadataBundle) {}
    fun v(cues: SubtitleCues) {}
}

open class y_2(@JvmField val c: State) {
    class State(@JvmField val o0: b0_2)
}
