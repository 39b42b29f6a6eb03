/*
 * The base of the download manager, turning its callbacks into streams for the screens. start
 * registers the object as the manager's observer, and from then on every update passes through
 * onUpdate into the updates Observable. Link lookups go out on the lookups SharedFlow. dispatch
 * turns DownloadRequest objects into per-id pause, resume or retry calls, and remove deletes or
 * clears per batch. No update arrives before start has added the observer.
 */
package com.code.app.downloader

import action.DownloadRequest
import action.PauseDownload
import action.PauseDownloads
import action.ResumeDownload
import action.ResumeDownloads
import action.RetryDownload
import action.RetryDownloads
import com.code.app.downloader.manager.DownloadManager2
import com.code.app.downloader.model.DownloadConfig
import com.code.app.downloader.model.DownloadUpdate
import com.code.app.downloader.model.FileInfo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import request.DownloadBatch
import results.DownloadMapper

/** Result of a link lookup: the file found at [url], or the [error]. */
class FileLookup(val url: String, val fileInfo: FileInfo?, val error: Throwable?)

/**
 * What the screens use of the download manager ([DownloadManager2] is the one implementation):
 * its live [updates], the user's actions, batch removal and link lookup results.
 */
abstract class Downloader : UpdateOwner {
    abstract override val scope: CoroutineScope
    abstract var config: DownloadConfig

    /**
     * Every member reaches the manager by casting this, so a subclass other than DownloadManager2
     * throws ClassCastException on first use.
     */
    private val manager: DownloadManager2
        get() = this as DownloadManager2

    /**
     * PublishSubject replays nothing, so subscribers see only later updates; toSerialized lets
     * onNext be called from several threads.
     */
    private val updateSubject: Subject<DownloadUpdate> = PublishSubject.create<DownloadUpdate>().toSerialized()
    /**
     * Without replay, a lookup emitted while no one collects is dropped; with collectors, emit
     * suspends only after 16 unread values.
     */
    private val lookupFlow = MutableSharedFlow<FileLookup>(extraBufferCapacity = 16)

    @Volatile
    private var started = false

    /** Every update of every download, on the manager's thread. */
    val updates: Observable<DownloadUpdate>
        get() = updateSubject

    /** Results of link lookups (see [fileInfoUpdate]). */
    val lookups: SharedFlow<FileLookup>
        get() = lookupFlow

    override fun onUpdate(update: DownloadUpdate) {
        updateSubject.onNext(update)
    }

    /**
     * Starts the engine and the HLS queue once, then reads every download (restoring the list after
     * a restart); [callback] ((List, DownloadSummary) -> Unit), if any, gets the result.
     */
    @Suppress("UNCHECKED_CAST")
    fun start(callback: Any? = null) {
        // Engine setup runs once per instance, but queryDownloads below runs on every call.
        if (!started) {
            started = true
            manager.listeners.add(DownloadObserver(this))
            manager.getFetch()
            manager.getHlsManager()
        }
        // Reads every download from offset 0 up to Int.MAX_VALUE; a callback of any other type is
        // passed as null.
        manager.queryDownloads(
            config.showNotification, 0, Int.MAX_VALUE,
            lambda = callback as? (Any?, Any?) -> Unit
        )
    }

    fun dispatch(action: DownloadRequest) {
        // Requests of any other type are ignored.
        when (action) {
            is PauseDownload, is PauseDownloads -> action.ids.forEach { manager.pauseDownload(it) }
            is ResumeDownload, is ResumeDownloads -> action.ids.forEach { manager.resumeDownload(it) }
            is RetryDownload, is RetryDownloads -> retry(action.ids)
        }
    }

    /** Failed or cancelled downloads start again (HLS ones from where they stopped). */
    private fun retry(ids: List<Int>) {
        // Nothing is retried while the manager is not active.
        if (!manager.isActive()) return
        manager.getFetch().retry(ids, DownloadMapper(1), null)
        val hls = manager.getHlsManager()
        // Every id is also resumed in the HLS manager, so HLS downloads continue where they
        // stopped.
        ids.forEach { hls.resume(it) }
    }

    /** Deletes (with their files) or removes (keeping the files) the downloads of [batch]. */
    fun remove(batch: DownloadBatch) {
        if (batch.deleteFiles) manager.deleteDownloads(batch.ids) else manager.clearDownloads(batch.ids)
    }

    suspend fun fileInfoUpdate(fileInfo: FileInfo?, url: String, error: Throwable?) {
        lookupFlow.emit(FileLookup(url, fileInfo, error))
    }
}

typealias DefaultDownloader = Downloader
