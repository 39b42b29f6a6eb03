/*
 * Replaces both the player's track list and its ExoPlayer queue with the given tracks, then starts
 * from the first one.
 */
package audio

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import player.AudioPlayer
import track.AudioTrack

/** Starts playing a queue of tracks in the audio player. */
object AudioPlayback {
    @JvmStatic
    fun play(player: AudioPlayer, tracks: List<AudioTrack>) {
        player.tracks.clear()
        player.tracks.addAll(tracks)
        // Each track's id, as a string, becomes the media id; the items keep the same order as
        // player.tracks.
        val items = tracks.map { track ->
            MediaItem.Builder()
                .setMediaId(track.id.toString())
                .setUri(track.uri)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(track.title).build())
                .build()
        }
        // Starts at index 0 and position 0 ms, dropping whatever was queued before.
        player.player.setMediaItems(items, 0, 0L)
        player.player.playWhenReady = true
    }
}
