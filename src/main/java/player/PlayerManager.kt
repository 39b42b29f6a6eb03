/*
 * Keeps a queue of media items for an ExoPlayer that exists only after createPlayer runs; until
 * then the player calls do nothing. prepareAt and seekTo record currentIndex as they move the
 * player. changeVolume runs at most one fade at a time and cancels the previous one. The media
 * cache and its directory are process-wide statics, shared by every PlayerManager.
 */
package player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import media.MediaData
import java.io.File

/** Where PlayerManager keeps its cache of streamed media ("media" under it); the cache dir when null. */
object MediaCacheConfig {
    @JvmStatic
    var directory: File? = null
}

/**
 * A queue player: the items (AppUtils.setMediaSources fills them) play from one concatenating
 * source on an ExoPlayer, created on first use.
 */
class PlayerManager(val context: Context) {
    var exoPlayer: ExoPlayer? = null

    /** The player in use. */
    val currentPlayer: Player?
        get() = exoPlayer

    val mediaItems = ArrayList<MediaData>()
    val concatenatingMediaSource = ConcatenatingMediaSource()
    var originalOrder = IntArray(0)
    var shuffledOrder = IntArray(0)
    var orderChanged = false
    /**
     * Starts at -1, before prepareAt or seekTo has chosen an item; both update it even when no
     * player exists.
     */
    var currentIndex = -1

    /** Request headers of the streams. */
    var dataSourceOptions: Map<String, String> = emptyMap()

    private var volumeAnimator: ValueAnimator? = null

    fun createPlayer() {
        exoPlayer = ExoPlayer.Builder(context).build()
    }

    /** Moves to item [index] and plays it from [positionMs], or from its start when [resetPosition]. */
    fun prepareAt(index: Int, positionMs: Long, resetPosition: Boolean) {
        currentIndex = index
        // C.TIME_UNSET makes ExoPlayer start the item at its default position instead of at
        // positionMs.
        exoPlayer?.seekTo(index, if (resetPosition) C.TIME_UNSET else positionMs)
        exoPlayer?.playWhenReady = true
    }

    fun seekTo(index: Int, positionMs: Long) {
        currentIndex = index
        currentPlayer?.seekTo(index, positionMs)
    }

    /**
     * Sets the volume, over [fadeDurationMs] when [fade]. [onEnd] runs once it is reached,
     * [onCancel] when a later change stops this fade first.
     */
    fun changeVolume(volume: Float, fade: Boolean, fadeDurationMs: Long, onEnd: (() -> Unit)?, onCancel: (() -> Unit)?) {
        val player = exoPlayer ?: return
        // Any running fade is cancelled first, so it can't overwrite the new volume; its onCancel
        // runs.
        volumeAnimator?.cancel()
        if (!fade) {
            player.volume = volume
            onEnd?.invoke()
            return
        }
        // Fades from the current volume, for example from 1.0 to 0.0 over 500 ms, writing each
        // animated value to the player.
        volumeAnimator = ValueAnimator.ofFloat(player.volume, volume).apply {
            duration = fadeDurationMs
            addUpdateListener { player.volume = it.animatedValue as Float }
            addListener(object : AnimatorListenerAdapter() {
                // Android calls onAnimationEnd after a cancel as well; this flag keeps onEnd from
                // running for a cancelled fade.
                private var cancelled = false
                override fun onAnimationCancel(animation: Animator) {
                    cancelled = true
                    onCancel?.invoke()
                }
                override fun onAnimationEnd(animation: Animator) {
                    if (!cancelled) onEnd?.invoke()
                }
            })
            start()
        }
    }

    companion object {
        /** The cache of streamed media, shared by every queue. */
        @JvmStatic
        var mediaCache: SimpleCache? = null
    }
}
