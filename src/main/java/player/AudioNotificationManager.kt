/*
 * Builds the audio player's notification on ExoPlayer's PlayerNotificationManager, using
 * ExoPlayer's default control icons. AudioDescriptionAdapter supplies the title, the tap action
 * and the artwork from AudioPlayer's current track. AudioActionReceiver adds a close button, and
 * AudioNotificationListener handles swipes; both end in AudioPlayer.stop. AudioQueueNavigator
 * describes the same tracks to the media session, so the tracks list must line up with the
 * player's media items by index.
 */
package player

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.ui.R

/** The audio player's notification, posted on [channelId] (created here when missing). */
class AudioNotificationManager(
    context: Context,
    channelId: String,
    adapter: PlayerNotificationManager.MediaDescriptionAdapter,
    listener: PlayerNotificationManager.NotificationListener?,
    receiver: PlayerNotificationManager.CustomActionReceiver?,
    smallIcon: Int,
) : PlayerNotificationManager(
    context, channelId, NOTIFICATION_ID, adapter, listener, receiver, smallIcon,
    R.drawable.exo_notification_play, R.drawable.exo_notification_pause, R.drawable.exo_notification_stop,
    R.drawable.exo_notification_rewind, R.drawable.exo_notification_fastforward,
    R.drawable.exo_notification_previous, R.drawable.exo_notification_next, null,
) {
    /**
     * Set only when the adapter is an AudioDescriptionAdapter; otherwise it is null and getOngoing
     * always returns false.
     */
    private val audioPlayer = (adapter as? AudioDescriptionAdapter)?.player

    init {
        // Registers the channel before anything is posted on it, named after its own id and with
        // low importance. NotificationManagerCompat does nothing here below Android 8.
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(channelId).build()
        )
    }

    /**
     * The notification is ongoing only when the player is in foreground mode and the base class
     * also wants it ongoing. Outside foreground mode it can always be swiped away.
     */
    override fun getOngoing(player: Player): Boolean =
        audioPlayer?.foregroundMode == true && super.getOngoing(player)

    companion object {
        const val NOTIFICATION_ID = 4301
    }
}

/** Title, artwork and tap action of the notification, taken from the current track. */
class AudioDescriptionAdapter(val player: AudioPlayer) : PlayerNotificationManager.MediaDescriptionAdapter {
    override fun getCurrentContentTitle(p: Player): CharSequence = player.currentTrack()?.title ?: ""

    override fun createCurrentContentIntent(p: Player): PendingIntent? {
        val context = player.context
        // Opens the app's launcher activity. When the package has none, the notification gets no
        // tap action.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        val flags = if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0
        return PendingIntent.getActivity(context, 0, intent, flags)
    }

    override fun getCurrentContentText(p: Player): CharSequence? = null

    override fun getCurrentLargeIcon(p: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
        val cover = player.currentTrack()?.cover
        // Decodes the cover file on the calling thread and returns the bitmap directly, so
        // callback is never used. A missing or unreadable file gives null, and any exception is
        // caught.
        val bitmap = cover?.let { runCatching { BitmapFactory.decodeFile(it) }.getOrNull() }
        // Falls back to the notificationIconLarge resource when it is set, and to no large icon
        // when it is 0.
        return bitmap ?: if (player.notificationIconLarge != 0) {
            BitmapFactory.decodeResource(player.context.resources, player.notificationIconLarge)
        } else null
    }
}

/** Stops the player when the user swipes its notification away. */
class AudioNotificationListener(val player: AudioPlayer) : PlayerNotificationManager.NotificationListener {
    override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
        // Only a swipe by the user stops playback; cancels by the system or by the manager are
        // ignored.
        if (dismissedByUser) player.stop()
    }
}

/** Adds a close action to the notification; it stops the player. */
class AudioActionReceiver(val player: AudioPlayer) : PlayerNotificationManager.CustomActionReceiver {
    override fun createCustomActions(context: Context, instanceId: Int): Map<String, NotificationCompat.Action> {
        // setPackage keeps the broadcast inside the app, and the instance id extra lets
        // PlayerNotificationManager hand the action to this instance.
        val intent = Intent(ACTION_CLOSE).setPackage(context.packageName)
            .putExtra(PlayerNotificationManager.EXTRA_INSTANCE_ID, instanceId)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
        // Using instanceId as the request code gives each manager instance its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes its extras.
        val pending = PendingIntent.getBroadcast(context, instanceId, intent, flags)
        return mapOf(ACTION_CLOSE to NotificationCompat.Action(R.drawable.exo_notification_stop, context.getString(com.code.app.R.string.audio_player_close), pending))
    }

    /**
     * Listing the key here is what puts the close button into the notification.
     */
    override fun getCustomActions(p: Player): List<String> = listOf(ACTION_CLOSE)

    override fun onCustomAction(p: Player, action: String, intent: Intent) {
        if (action == ACTION_CLOSE) player.stop()
    }

    companion object {
        const val ACTION_CLOSE = "player.CLOSE"
    }
}

/** Media-session queue of the player, described from its tracks. */
class AudioQueueNavigator(val player: AudioPlayer, session: MediaSessionCompat) : TimelineQueueNavigator(session) {
    override fun getMediaDescription(p: Player, windowIndex: Int): MediaDescriptionCompat {
        // An index past the tracks gives a description with no id, title or uri, instead of
        // failing.
        val track = player.tracks.getOrNull(windowIndex)
        return MediaDescriptionCompat.Builder()
            .setMediaId(track?.id?.toString())
            .setTitle(track?.title)
            .setMediaUri(track?.uri)
            .build()
    }
}
