// Stand-in for the Play services ads video player controller (not served): its player, used by
// TaskDispatcher kinds 4 and 16.
package playback

import com.google.android.exoplayer2.Player

open class PlayerController(var player: Player? = null) {
    fun removeListener(listener: Any?) {
        (listener as? Player.Listener)?.let { player?.removeListener(it) }
    }

    fun release() {
        player?.release()
        player = null
    }
}

fun interface ProgressListener {
    fun onProgress(position: Long, duration: Long)
}
