/*
 * Wraps single queue operations as suspend blocks taking a CoroutineScope, so the download manager
 * can run deletes, removals, queries and renames as jobs. Each block calls the queue directly and
 * ignores the scope it is given. The delete and remove blocks differ only in the deleteFile flag
 * passed to drop. That flag decides whether the file goes, and whether listeners get onDeleted or
 * onRemoved.
 */
package com.code.app.downloader.hls

import app.download.hls.DownloadInfo
import com.code.app.downloader.manager.HlsRenameCallback
import com.code.app.downloader.manager.QueryResultTask
import kotlinx.coroutines.CoroutineScope
import java.io.File

// Blocks the download manager launches on the HLS queue's scope.

/** Deletes HLS download [id] and its file. */
class HlsDeleteTask(private val queue: HlsDownloadQueue, private val id: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = queue.drop(id, true)
}

/**
 * Each id is dropped in turn; drop returns at once for ids known to neither the tasks nor the
 * store.
 */
class HlsDeleteAllTask(private val ids: List<Int>, private val queue: HlsDownloadQueue) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (id in ids) queue.drop(id, true)
    }
}

/** Forgets HLS download [id]; the file stays. */
class HlsRemoveTask(private val queue: HlsDownloadQueue, private val id: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = queue.drop(id, false)
}

/**
 * Every drop also calls startPendingTasks, so queued downloads may start between removals.
 */
class HlsRemoveAllTask(private val ids: List<Int>, private val queue: HlsDownloadQueue) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (id in ids) queue.drop(id, false)
    }
}

/** Reads the HLS rows and hands them to the manager's query. */
class HlsQueryTask(private val queue: HlsDownloadQueue, private val task: QueryResultTask) : suspend (CoroutineScope) -> Unit {
    /**
     * The rows are read from the store at call time.
     */
    override suspend fun invoke(scope: CoroutineScope) = task.run(queue.records)
}

/** Renames the completed HLS download of [record] ([file]) to the name of [newPath]. */
class HlsRenameTask(
    private val newPath: String,
    private val queue: HlsDownloadQueue,
    private val record: DownloadInfo,
    private val callback: HlsRenameCallback,
    private val file: File
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only the name of newPath is used, and the folder stays the file's own. For example,
        // /a/b/new.ts with /dl/old.ts gives /dl/new.ts.
        val target = File(file.parentFile, File(newPath).name)
        // An existing target or a failed rename reports an error through the callback, and the row
        // stays unchanged.
        if (target.exists() || !file.renameTo(target)) {
            callback.invoke(null, Exception("Could not rename ${file.name}"))
            return
        }
        record.file = target.absolutePath
        record.title = target.nameWithoutExtension
        queue.store.save(record)
        // The live task gets the new path too, so a later drop deletes the renamed file.
        queue.tasks.firstOrNull { it.id == record.uid }?.outfile = target.absolutePath
        callback.invoke(target.absolutePath, null)
    }
}
