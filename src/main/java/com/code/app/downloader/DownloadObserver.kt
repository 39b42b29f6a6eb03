/*
 * Carries download updates: the manager keeps DownloadObserver entries, and each update reaches
 * its UpdateOwner through onUpdate, called from DispatchUpdateTask.
 */
package com.code.app.downloader

import com.code.app.downloader.model.DownloadUpdate
import kotlinx.coroutines.CoroutineScope

/** Receives the manager's updates on its own [scope]. */
interface UpdateOwner {
    val scope: CoroutineScope

    fun onUpdate(update: DownloadUpdate)
}

/** A registration with the download manager: every update goes to [owner]. */
class DownloadObserver(@JvmField val owner: UpdateOwner)

/** Delivers one update to [owner] (launched on the owner's scope); [continuation] is unused. */
class DispatchUpdateTask(
    private val owner: UpdateOwner,
    private val update: DownloadUpdate,
    private val continuation: Any?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The update is passed straight to onUpdate, whatever scope is given.
        owner.onUpdate(update)
    }
}
