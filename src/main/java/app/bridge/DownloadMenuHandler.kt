/*
 * Serves three unrelated callback roles from one class, chosen by the constructor that built it.
 * Each constructor fills the same three fields, owner, index and subject, and each interface
 * method casts them back to the types its constructor took. onMenuItemClick handles the download
 * list popup, invoke forwards a position discontinuity to a player listener, and execute
 * reschedules an upload. Calling a method that does not match the constructor used fails with a
 * ClassCastException at its first cast, so that pairing must be kept wherever instances are
 * created.
 */
package app.bridge

import dialog.DialogUtils
import android.app.WallpaperManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import clipboard.ClipboardUtils
import com.code.app.R
import com.code.app.view.download.DownloadListFragment
import com.code.app.view.download.DownloadListItem
import com.code.app.view.download.ShowItemSheet
import com.google.android.exoplayer2.Player
import guard.CriticalSection
import app.util.FileIntents
import java.util.LinkedList
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.google.android.exoplayer2.util.ListenerSet
import scan.MediaScanner
import transportctx.EventContext
import ui.ToastUtils

/**
 * Callback object whose meaning depends on the constructor used: a download list popup menu,
 * a player listener event or a rescheduled upload attempt.
 */
class DownloadMenuHandler : CriticalSection, PopupMenu.OnMenuItemClickListener, ListenerSet.Event<Any> {
    /**
     * Holds the fragment, the old player position or the upload runner, depending on which
     * constructor ran.
     */
    val owner: Any?
    val index: Int
    /**
     * Holds the list item, the new player position or the event context; it is read only through
     * the casts in the interface methods.
     */
    val subject: Any?

    constructor(index: Int, item: DownloadListItem?, fragment: DownloadListFragment?) {
        this.owner = fragment
        this.index = index
        this.subject = item
    }

    /**
     * Schedules the same event context again, passing index plus one as the counter argument, so
     * an instance built with 2 schedules with 3; returns null because the scheduler call is its
     * only effect.
     */
    override fun execute(): Any? {
        val uploader = owner as UploadRunner
        val eventContext = subject as EventContext
        uploader.workScheduler.schedule(eventContext, index + 1, false)
        return null
    }

    /**
     * Here index carries the discontinuity reason, and owner and subject carry the old and new
     * positions, as the player-event constructor stored them.
     */
    override fun invoke(listener: Any) {
        val oldPosition = owner as Player.PositionInfo
        val newPosition = subject as Player.PositionInfo
        val playerListener = listener as Player.Listener
        val reason = index
        // Listeners get the one-argument callback before the one with both positions.
        playerListener.onPositionDiscontinuity(reason)
        playerListener.onPositionDiscontinuity(oldPosition, newPosition, reason)
    }

    /**
     * Dispatches on the menu item id. Every path returns true, including ids it does not handle
     * and branches that stop for lack of file access, an activity or a clipboard, so the popup
     * treats every click as consumed.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val fragment = owner as DownloadListFragment
        val download = subject as DownloadListItem
        val itemId = item.itemId
        var manager: ClipboardManager? = null
        if (itemId == 2131361869) {
            // Opens the item sheet for this list position in a coroutine tied to the fragment's
            // lifecycle, so it is cancelled if the fragment is destroyed.
            fragment.lifecycleScope.launch { ShowItemSheet(fragment, index).invoke() }
            return true
        }
        if (itemId == R.id.menu_media_repost) {
            // The repost intent is the one shareDownload builds from the site's repost settings.
            fragment.shareDownload(download)
            return true
        }
        if (itemId == 2131361877) {
            // Opening needs file access and an attached activity; without either, nothing happens.
            if (fragment.hasFileAccess(download)) {
                val activity = fragment.activity
                if (activity != null) {
                    // A non-empty content URI is preferred; an empty fileUri falls back to the
                    // plain file path, so both storage kinds reach FileIntents as a string.
                    val uri: Uri? = download.download.fileUri.takeIf { it.isNotEmpty() }?.let(Uri::parse)
                    val path = uri?.toString() ?: download.download.filePath
                    FileIntents.open(activity, path)
                    return true
                }
            }
        } else if (itemId == 2131361889) {
            if (fragment.hasFileAccess(download)) {
                val activity = fragment.activity
                if (activity != null) {
                    val uri: Uri? = download.download.fileUri.takeIf { it.isNotEmpty() }?.let(Uri::parse)
                    val path = uri?.toString() ?: download.download.filePath
                    // Sends the file with the standard SEND action; the three trailing arguments
                    // are left null.
                    FileIntents.send(activity, path, "android.intent.action.SEND", null, null, null)
                    return true
                }
            }
        } else {
            if (itemId == 2131361881) {
                // Opens the same sheet as the earlier id, for a second menu entry.
                fragment.lifecycleScope.launch { ShowItemSheet(fragment, index).invoke() }
                return true
            }
            if (itemId == 2131361882) {
                // Deletion is left entirely to the fragment.
                fragment.requestDeleteDownload(download)
                return true
            }
            if (itemId == 2131361887) {
                if (fragment.hasFileAccess(download)) {
                    val activity: Context? = fragment.activity
                    if (activity != null) {
                        val message = fragment.getString(2131952164)
                        // The dialog's button only closes it.
                        val dialogActions: (() -> Any?)? = null
                        val confirmLabel = activity.getString(2131951681)
                        // The dialog is shown before the URI is checked, so it appears even when
                        // the toast below reports that no URI is available.
                        DialogUtils.showMessageDialog(activity, R.raw.set_wallpaper, message, false, confirmLabel, false, dialogActions)
                        val uri: Uri? = download.download.fileUri.takeIf { it.isNotEmpty() }?.let(Uri::parse)
                        if (uri != null) {
                            val appContext = activity.applicationContext
                            // The stream is opened and applied on the IO dispatcher using the
                            // application context, so the work does not hold the activity;
                            // runCatching drops any failure, so no error reaches the user.
                            fragment.lifecycleScope.launch(Dispatchers.IO) {
                                runCatching { appContext.contentResolver.openInputStream(uri)?.use { WallpaperManager.getInstance(appContext).setStream(it) } }
                            }
                            return true
                        }
                        // Reached when fileUri is empty, because only a content URI is used to set
                        // the wallpaper.
                        ToastUtils.showToast(activity, 2131951889)
                        return true
                    }
                }
            } else if (itemId == 2131361860) {
                val context = fragment.context
                // If the context is gone or the service is not a ClipboardManager, manager stays
                // null and the copy is skipped without any feedback.
                val systemService: Any? = if (context != null) context.getSystemService("clipboard") else null
                if (systemService is ClipboardManager) {
                    manager = systemService
                }
                // Copies the raw title under an empty clip label.
                val data = ClipData.newPlainText("", download.download.title)
                if (manager != null) {
                    ClipboardUtils.copyToClipboard(manager, data, fragment.context, 2131952081)
                    return true
                }
            } else if (itemId == 2131361861) {
                val tags = LinkedList<String>()
                // Collects every hashtag in the caption.
                val pattern = Pattern.compile("#(\\S+)")
                val caption = download.download.title
                // A null caption is matched as an empty string, which yields no tags and leads to
                // the toast below.
                val matcher: Matcher = pattern.matcher(caption ?: "")
                while (matcher.find()) {
                    // Because \S+ stops only at whitespace, punctuation stays in the tag: the
                    // caption "fun #cat, #dog!" gives "#cat," and "#dog!".
                    tags.add("#" + matcher.group(1))
                }
                if (tags.isEmpty()) {
                    val context = fragment.context
                    if (context != null) {
                        ToastUtils.showToast(context, 2131951886)
                        return true
                    }
                } else {
                    val context = fragment.context
                    val systemService: Any? = if (context != null) context.getSystemService("clipboard") else null
                    if (systemService is ClipboardManager) {
                        manager = systemService
                    }
                    // Tags are joined with single spaces, so the example above copies "#cat,
                    // #dog!".
                    val data = ClipData.newPlainText("", tags.joinToString(" "))
                    if (manager != null) {
                        ClipboardUtils.copyToClipboard(manager, data, fragment.context, 2131952143)
                        return true
                    }
                }
            } else if (itemId == 2131361862) {
                // The page URL wins; the download URL is used only when pageUrl is null.
                val link = download.download.pageUrl ?: download.download.url
                val context = fragment.context
                val systemService: Any? = if (context != null) context.getSystemService("clipboard") else null
                if (systemService is ClipboardManager) {
                    manager = systemService
                }
                val data = ClipData.newPlainText("", link)
                if (manager != null) {
                    ClipboardUtils.copyToClipboard(manager, data, fragment.context, 2131952108)
                    return true
                }
            } else if (itemId == 2131361884 && fragment.hasFileAccess(download) && fragment.activity != null) {
                // Asks the media scanner to index the file path; like the other branches, it falls
                // through to return true.
                MediaScanner.scan(fragment.requireContext(), download.download.filePath)
            }
        }
        return true
    }

    /**
     * Player-event form: index is the discontinuity reason.
     */
    constructor(index: Int, oldPosition: Player.PositionInfo?, newPosition: Player.PositionInfo?) {
        this.index = index
        this.owner = oldPosition
        this.subject = newPosition
    }

    /**
     * Upload form: index is the counter that execute increments when rescheduling.
     */
    constructor(uploader: UploadRunner?, eventContext: EventContext?, index: Int) {
        this.owner = uploader
        this.subject = eventContext
        this.index = index
    }
}
