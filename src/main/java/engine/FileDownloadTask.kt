/*
 * Runs one download on the calling pool thread and records each state change in the store and the
 * main listener. run repeats download() for retries. download() marks the row DOWNLOADING, then
 * either hands off to the parallel range fetch or streams one response from the file server or
 * HTTP client. Every store write and listener call happens under the task's monitor after a check
 * of interrupted, and interrupt sets the flag under the same monitor. Parallel workers share the
 * done counters, the call list and the first failure.
 */
package engine

import android.net.Uri
import app.download.task.EventDispatcher
import app.downloader.query.RequestInfo
import downloadmode.DownloaderMode
import engineerrors.EngineException
import enums.DownloadError
import enums.Status
import extras.ExtrasBundle
import okhttp3.Call
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLongArray
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * Downloads one request into its file: resumes from the bytes already written when the server
 * allows it, reports progress, speed and ETA, and retries up to the request's retry limit.
 * [interrupt] (pause, cancel, delete) stops it; after that it writes no more state. In
 * [DownloaderMode.PARALLEL] a file the server can send in ranges is fetched in [PARTS] ranges at once.
 */
class FileDownloadTask(private val info: RequestInfo, private val dispatcher: EventDispatcher) {
    @Volatile
    private var interrupted = false

    @Volatile
    private var call: Call? = null

    /** The range calls of a parallel download, and the first error of one of them. */
    private val calls = CopyOnWriteArrayList<Call>()
    private val failure = AtomicReference<Throwable?>()

    private val listener get() = dispatcher.listenerHolder.mainListener

    /** Stops the download and returns its state at that moment. */
    fun interrupt(): RequestInfo {
        // Taking the monitor makes interrupt wait until any store write or listener call in
        // progress has finished.
        synchronized(this) { interrupted = true }
        // Cancelling the calls makes a blocked execute or read throw, so the threads doing them
        // stop waiting.
        call?.cancel()
        calls.forEach { it.cancel() }
        return info
    }

    fun run() {
        while (true) {
            try {
                download()
            } catch (e: Throwable) {
                // An exception caused by interrupt is not a failure; the task just ends without
                // touching the row.
                if (interrupted) return
                // Each failure uses one retry, so with autoRetryMaxAttempts 2 the download runs at
                // most three times. The count is kept on the row, and requeue resets it to 0.
                if (info.autoRetryAttempts < info.autoRetryMaxAttempts) {
                    info.autoRetryAttempts++
                    dispatcher.logger.d("Retrying download $info after ${e.message}")
                    continue
                }
                val error = DownloadError.fromMessage(e.message)
                error.attachThrowable(e)
                synchronized(this) {
                    if (interrupted) return
                    info.status = Status.FAILED
                    info.error = error
                    dispatcher.store.update(info)
                    listener.onError(info, error, e)
                }
                return
            }
            // Reported outside the retries: a listener that fails on completion does not start the download again.
            return complete()
        }
    }

    private fun download() {
        // A null url or an empty path throws, and run retries that like any other failure.
        val url = info.url ?: throw EngineException("empty_url", 0)
        val path = info.file()
        if (path.isEmpty()) throw EngineException("file_not_created: no file path", 0)
        // The resume point applies only to a single-stream download that has written bytes while
        // the range extras are empty. A plain file resumes from its real length: with writtenBytes
        // 5000 and a 4800-byte file, it resumes from 4800.
        var from = if (info.writtenBytes > 0L && info.extras.getString(RANGES_KEY).isEmpty()) existingLength(path) else 0L
        synchronized(this) {
            // An interrupt before the start leaves the row as it was. Returning normally makes run
            // call complete, which then returns because interrupted is set.
            if (interrupted) return
            info.status = Status.DOWNLOADING
            info.error = DownloadError.NONE
            dispatcher.store.update(info)
            listener.onStarted(info)
        }
        val fileServer = dispatcher.configuration.fileServerDownloader
        // A URL the file server can serve is never fetched in parallel. true means the ranges
        // already finished the whole file.
        if (!fileServer.canServe(url) && downloadParallel(url, path)) return
        val input: InputStream
        val length: Long
        if (fileServer.canServe(url)) {
            val source = fileServer.open(url, from)
            input = source.first
            length = source.second
        } else {
            val newCall = dispatcher.configuration.downloader.newCall(url, info.headers, from)
            call = newCall
            // This catches an interrupt that arrived before call was assigned, which interrupt had
            // no call to cancel for.
            if (interrupted) newCall.cancel()
            val response = newCall.execute()
            if (!response.isSuccessful) {
                response.close()
                // Any status outside 200-299 throws, and run retries it like a network error.
                throw IOException("HTTP ${response.code} ${if (response.code == 404) "404 not found" else ""}")
            }
            // A server that ignores the range answers 200 with the whole file, so writing restarts
            // at 0 instead of appending.
            if (from > 0L && response.code != 206) from = 0L
            val body = response.body ?: throw EngineException("empty_response", 0)
            input = body.byteStream()
            length = body.contentLength()
        }
        info.writtenBytes = from
        // An unknown length (-1) stays -1. Otherwise the resumed part is added: from 4800 plus
        // 5200 remaining gives 10000.
        info.totalBytes = if (length >= 0L) from + length else -1L
        // Append follows from > 0, so a restart from 0 opens the target for overwriting, not
        // appending.
        input.use { stream ->
            openOutput(path, from > 0L).use { output -> copy(stream, output) }
        }
    }

    private fun complete() {
        synchronized(this) {
            if (interrupted) return
            // The total becomes the bytes actually written, which also replaces an unknown -1
            // length.
            info.totalBytes = info.writtenBytes
            info.status = Status.COMPLETED
            dispatcher.store.update(info)
            listener.onCompleted(info)
        }
    }

    private fun copy(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(8192)
        val interval = dispatcher.configuration.progressInterval
        var lastReport = System.currentTimeMillis()
        var bytesAtLastReport = info.writtenBytes
        // The flag is checked once per buffer, so an interrupt stops writing after at most one
        // more 8192-byte chunk, unless the read itself is cancelled.
        while (!interrupted) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            info.writtenBytes += read
            dispatcher.configuration.downloader.throttle(read)
            val now = System.currentTimeMillis()
            if (now - lastReport >= interval) {
                reportProgress(now - lastReport, info.writtenBytes - bytesAtLastReport)
                lastReport = now
                bytesAtLastReport = info.writtenBytes
            }
        }
        output.flush()
        // Throwing sends the interrupt through run's catch, which returns at once without marking
        // the row.
        if (interrupted) throw IOException("interrupted")
    }

    /** Saves the state and reports the speed and ETA of the [bytes] written in the last [millis]. */
    private fun reportProgress(millis: Long, bytes: Long) {
        // millis is at least progressInterval here. For example, 3,000,000 bytes in 1500 ms gives
        // 2,000,000 B/s, and with 10,000,000 bytes left the ETA is 5000 ms.
        val speed = bytes * 1000 / millis
        val eta = if (info.totalBytes > 0L && speed > 0L) (info.totalBytes - info.writtenBytes) * 1000 / speed else -1L
        synchronized(this) {
            if (interrupted) return
            dispatcher.store.update(info)
            listener.onProgress(info, eta, speed)
        }
    }

    /**
     * Fetches [url] into [path] in [PARTS] ranges at once when the mode is PARALLEL and the server
     * gives the length and accepts ranges; false (nothing done) otherwise. The bytes done of each
     * range are kept in the extras under [RANGES_KEY], so a resumed download goes on from there.
     */
    private fun downloadParallel(url: String, path: String): Boolean {
        val downloader = dispatcher.configuration.downloader
        // RandomAccessFile needs a real file, so document Uris always use the single stream.
        if (downloader.mode != DownloaderMode.PARALLEL || path.startsWith("content://")) return false
        // The probe is stored as call so interrupt can cancel it; only its status, headers and
        // length are read before it is closed.
        val probe = downloader.newCall(url, info.headers, 0L).also { call = it }
        val total = probe.execute().use {
            // A non-2xx status or no Accept-Ranges: bytes header falls back to the single stream,
            // which makes its own request.
            if (!it.isSuccessful || it.header("Accept-Ranges") != "bytes") return false
            it.body?.contentLength() ?: -1L
        }
        // A total below PARTS, including an unknown -1, also falls back, so every range gets at
        // least one byte.
        if (total < PARTS) return false
        // Boundaries split the total evenly. For 10 bytes the starts are 0, 2, 5, 7, 10, giving
        // ranges 0-1, 2-4, 5-6 and 7-9.
        val starts = LongArray(PARTS + 1) { total * it / PARTS }
        val saved = info.extras.getString(RANGES_KEY).split(",").mapNotNull { it.toLongOrNull() }
        val file = File(path)
        // Saved counters are reused only if the total matches, all PARTS values are present and
        // the file still exists. Otherwise the file is emptied and every range starts at 0.
        val resume = info.totalBytes == total && saved.size == PARTS && file.exists()
        val done = AtomicLongArray(if (resume) saved.toLongArray() else LongArray(PARTS))
        if (!resume) {
            file.parentFile?.mkdirs()
            RandomAccessFile(file, "rw").use { it.setLength(0L) }
        }
        info.totalBytes = total
        // The counters go into the extras before any worker runs, so the next progress save
        // already carries them.
        saveProgress(done)
        calls.clear()
        // These are reset because a retry runs download() again on this same task.
        failure.set(null)
        val workers = (0 until PARTS).map { part ->
            thread(name = "range-$part-${info.id}") {
                try {
                    fetchRange(url, file, part, starts[part], starts[part + 1] - 1, done)
                } catch (e: Throwable) {
                    // Only the first error is kept, and it cancels the other ranges' calls so they
                    // stop as well.
                    if (failure.compareAndSet(null, e)) calls.forEach { it.cancel() }
                }
            }
        }
        val interval = dispatcher.configuration.progressInterval
        var lastReport = System.currentTimeMillis()
        var bytesAtLastReport = info.writtenBytes
        // The task thread wakes at least every 50 ms while workers are alive, so progress is saved
        // close to each interval.
        while (workers.any { it.isAlive }) {
            workers.firstOrNull { it.isAlive }?.join(50L)
            val now = System.currentTimeMillis()
            if (now - lastReport < interval) continue
            saveProgress(done)
            reportProgress(now - lastReport, info.writtenBytes - bytesAtLastReport)
            lastReport = now
            bytesAtLastReport = info.writtenBytes
        }
        saveProgress(done)
        // A worker's error is rethrown here so run can retry. totalBytes and the saved counters
        // let the retry continue each range where it stopped.
        failure.get()?.let { throw it }
        if (interrupted) throw IOException("interrupted")
        // Once the file is whole, the ranges key is dropped, so nothing marks the row as a partial
        // parallel download anymore.
        info.extras = ExtrasBundle(info.extras.asMap() - RANGES_KEY)
        return true
    }

    /** Writes bytes [start] to [end] of [url] into [file], from where range [part] stopped. */
    private fun fetchRange(url: String, file: File, part: Int, start: Long, end: Long, done: AtomicLongArray) {
        // For example, start 5 with 1 byte already done requests from 6; a range that is already
        // finished makes no request.
        val from = start + done[part]
        if (from > end) return
        val newCall = dispatcher.configuration.downloader.rangeCall(url, info.headers, from, end)
        calls.add(newCall)
        // The call is listed before this check, so either interrupt finds it in the list or this
        // check sees the flag.
        if (interrupted || failure.get() != null) newCall.cancel()
        // Only 206 is accepted, because a 200 would send the whole file into this range's offset.
        newCall.execute().use { response ->
            if (response.code != 206) throw IOException("HTTP ${response.code} ${if (response.code == 404) "404 not found" else ""}")
            val input = response.body?.byteStream() ?: throw EngineException("empty_response", 0)
            RandomAccessFile(file, "rw").use { output ->
                output.seek(from)
                val buffer = ByteArray(8192)
                while (!interrupted && failure.get() == null) {
                    // Each read is capped at the bytes left in the range, end + 1 - start - done,
                    // so extra data from the server is never written past the range's end.
                    val read = input.read(buffer, 0, minOf(buffer.size.toLong(), end + 1 - start - done[part]).toInt())
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                    done.addAndGet(part, read.toLong())
                    dispatcher.configuration.downloader.throttle(read)
                }
            }
        }
        // A stream that closed before the range's end is an error, unless an interrupt or another
        // range's failure stopped it.
        if (!interrupted && failure.get() == null && start + done[part] <= end) throw IOException("range $part ended early")
    }

    /** Sums the ranges' bytes into the progress and keeps them in the extras for a resume. */
    private fun saveProgress(done: AtomicLongArray) {
        val parts = LongArray(PARTS) { done[it] }
        // writtenBytes is the sum of the counters; for example, 10, 20, 0 and 5 give 35.
        info.writtenBytes = parts.sum()
        info.extras = ExtrasBundle(info.extras.asMap() + (RANGES_KEY to parts.joinToString(",")))
    }

    /** Bytes already in the target (a resumed download continues from there). */
    private fun existingLength(path: String): Long =
        if (path.startsWith("content://")) info.writtenBytes else File(path).let { if (it.exists()) it.length() else 0L }

    /**
     * Missing parent folders are created only for plain files. A document Uri must already exist,
     * and mode "wa" opens it for appending.
     */
    private fun openOutput(path: String, append: Boolean): OutputStream {
        if (path.startsWith("content://")) {
            return dispatcher.configuration.context.contentResolver
                .openOutputStream(Uri.parse(path), if (append) "wa" else "w")
                ?: throw EngineException("file_not_created: $path", 0)
        }
        val file = File(path)
        file.parentFile?.mkdirs()
        return FileOutputStream(file, append)
    }

    companion object {
        /** Ranges of a parallel download. */
        const val PARTS = 4

        /** Extras key of the bytes done per range of a parallel download, comma separated. */
        const val RANGES_KEY = "_parallel_ranges"
    }
}
