// Stand-in for two ExoPlayer classes that are package-private in the served library, under the
// obfuscated names the merged listener code uses: q0_2 = the playback info, y_2 = the player's
// component listener (c.o0 = its playlist metadata).
package com.google.android.exoplayer2

open class q0_2

open class y_2(@JvmField val c: State) {
    class State(@JvmField val o0: MediaMetadata)
}
