/*
 * Holds at most one player and releases any player it replaces.
 */
package media

import com.google.android.exoplayer2.Player

/**
 * Follows the media player a screen shows: pauses it while the screen is paused, resumes it when
 * the screen comes back (only if it was playing then) and releases it with the screen.
 */
class PlaybackTracker {
    var player: Player? = null
        private set
    private var resumeOnReturn = false

    fun track(player: Player?) {
        // A different player, or null, releases the current one first. The same instance passed
        // again is kept.
        if (this.player !== player) release()
        this.player = player
    }

    fun onPause() {
        val current = player ?: return
        // Remembers whether it was playing before pausing, so onResume restarts it only in that
        // case.
        resumeOnReturn = current.playWhenReady
        current.pause()
    }

    fun onResume() {
        if (resumeOnReturn) player?.play()
        // Cleared after use, so a second onResume does not restart playback.
        resumeOnReturn = false
    }

    fun release() {
        player?.release()
        player = null
        resumeOnReturn = false
    }
}
