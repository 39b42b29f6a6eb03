/*
 * Holds one ExoPlayer together with its track list and the notification and session objects that
 * the player classes attach to it. AudioPlayerProvider keeps a single instance per process. The
 * tracks list is indexed the same way as the player's media items, which currentTrack and the
 * notification classes rely on.
 */
package player

import android.content.Context
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import track.AudioTrack

/**
 * The app's audio player: one ExoPlayer with its notification and media session, which the
 * downloads list sets up the first time an audio file is opened.
 */
class AudioPlayer(context: Context) {
    /**
     * Keeps the application context, so the process-wide instance does not hold on to an activity.
     */
    val context: Context = context.applicationContext
    val player: ExoPlayer = ExoPlayer.Builder(this.context).build()

    /** The queue handed to [audio.AudioPlayback.play], in player order. */
    val tracks = ArrayList<AudioTrack>()

    var notificationIconLarge = 0
    var notificationIcon = 0
    var notificationManager: PlayerNotificationManager? = null
    var descriptionAdapter: AudioDescriptionAdapter? = null
    var mediaSession: MediaSessionCompat? = null
    var sessionConnector: MediaSessionConnector? = null

    /** While set, the notification stays ongoing as long as the player plays. */
    var foregroundMode = false
        private set

    fun setForegroundMode(enabled: Boolean) {
        foregroundMode = enabled
    }

    fun prepare() = player.prepare()

    /**
     * Null when the player's current index falls outside tracks, for example while tracks is
     * empty.
     */
    fun currentTrack(): AudioTrack? = tracks.getOrNull(player.currentMediaItemIndex)

    /** Stops playback and takes the notification down; the player can be started again. */
    fun stop() {
        player.stop()
        // Detaching the player makes PlayerNotificationManager take its notification down. The
        // ExoPlayer itself is kept, so playback can start again later.
        notificationManager?.setPlayer(null)
        mediaSession?.isActive = false
    }
}

/** Holds the one [AudioPlayer] of the process. */
object AudioPlayerProvider {
    /** Small icon of the player notification. */
    @JvmStatic
    var notificationIcon = 0

    private var instance: AudioPlayer? = null

    @JvmStatic
    @Synchronized
    fun getInstance(context: Context): AudioPlayer =
        instance ?: AudioPlayer(context).also { instance = it }
}
