/*
 * Holds the state and the single steps of one HLS run, while HlsDownloadCoroutine decides their
 * order. The resume point (last written segment, write offset, bytes done, estimated size, segment
 * count) starts from the task's record. notifyProgress writes it back to that record and saves it
 * through the queue after each batch, so a restored task continues where the last batch ended.
 * Network calls use the queue singleton's OkHttp client, and the output goes through
 * HlsOutputHelper and OutputHandle.
 */
package com.code.app.downloader.hls

import android.content.Context
import com.code.app.downloader.model.DownloadStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import okhttp3.Request
import playlist.HlsPlaylist
import playlist.SegmentInfo
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URL
import kotlin.coroutines.cancellation.CancellationException

/**
 * State and steps of one HLS download (run by [HlsDownloadCoroutine]): playlist, segment
 * downloads into a temporary folder, ordered writes into the output, and the resume point
 * (segments done, write offset, bytes), which is saved in the task's record after each batch.
 */
class HlsDownloader(private val task: HlsDownloadTask) {
    /**
     * This must be assigned before notifyProgress runs, or that call throws.
     */
    lateinit var progressCallback: ProgressCallback

    val safHelper = HlsOutputHelper()

    val id: Int
        get() = task.id

    var outputStream: OutputHandle? = null
    var outputPath: String? = null

    /** Index of the last segment written, -1 before the first. */
    var current: Int = task.record?.downloadedSegments ?: -1
    /**
     * This is the byte position in the output where the next segment goes. A value of 0 makes
     * writeSegments truncate the file.
     */
    var outputOffset: Long = task.record?.downloadedSegmentsFilePos ?: 0L
    var downloadedBytes: Long = task.record?.downloadedBytes ?: 0L

    /** Estimated total size in bytes. */
    var downloaded: Long = task.record?.totalSize ?: 0L
    var totalSegments: Int = task.record?.totalSegments ?: 0

    /** Bits per second of the chosen stream, 0 when unknown. */
    var bitrate: Long = maxOf(task.bitrate, task.record?.bandwidth ?: 0L)

    val startOffset: Long
        get() = task.startOffset
    val endOffset: Long
        get() = task.endOffset

    @Volatile
    var status: DownloadStatus = DownloadStatus.DOWNLOADING

    /**
     * Taken from the record, so fetchPlaylist can read the earlier chosen variant's playlist even
     * when resolveStream is not called again.
     */
    private var mediaUrl: URL? = task.record?.mediaUrl?.let { URL(it) }

    fun context(): Context = task.context

    /** Throws when the download was paused, cancelled or removed, or its scope ended. */
    fun prepare(scope: CoroutineScope) {
        // ensureActive throws CancellationException once the scope's job is cancelled.
        scope.ensureActive()
        val state = task.status
        if (state == DownloadStatus.PAUSED || state == DownloadStatus.CANCELLED ||
            state == DownloadStatus.DELETED || state == DownloadStatus.REMOVED
        ) {
            // This is a CancellationException, so the worker treats it as a stop and makes no
            // error callback.
            throw CancellationException("HLS download $id stopped: $state")
        }
    }

    /** Picks the stream to download: for a master playlist the variant nearest [bitrate] (else the best). */
    fun resolveStream(url: URL) {
        val playlist = HlsPlaylist.parse(url, load(url))
        if (!playlist.isMaster) {
            mediaUrl = url
            return
        }
        // Example: for variants at 500k, 1.2M and 3M with a bitrate of 1M, the distances are 500k,
        // 200k and 2M, so 1.2M is chosen. With no variants the result is null, and the !! below
        // throws NullPointerException.
        val variant = if (bitrate > 0L) playlist.variants.minByOrNull { Math.abs(it.bandwidth - bitrate) }
        else playlist.variants.maxByOrNull { it.bandwidth }
        mediaUrl = URL(variant!!.url)
        // The record gets the chosen url and bandwidth in memory, and they are written at its next
        // save.
        bitrate = variant.bandwidth
        task.record?.let {
            it.mediaUrl = variant.url
            it.bandwidth = variant.bandwidth
        }
    }

    /** The media playlist of the resolved stream (or of [url]). */
    fun fetchPlaylist(url: URL): HlsPlaylist {
        val target = mediaUrl ?: url
        return HlsPlaylist.parse(target, load(target))
    }

    /** Segments in the playlist of the earlier run (0 for a new download). */
    fun count(): Int = totalSegments

    /** Index of the segment that contains the time [offset] (ms); 0 for offsets <= 0. */
    fun computeIndex(keys: List<Double>, offset: Long): Int {
        if (offset <= 0L) return 0
        // Example: segments [4.0, 4.0, 4.0] s with offset 5000 ms. After the first, elapsed is
        // 4000, which is not above 5000. After the second it is 8000, so index 1 is returned. An
        // offset past the end gives the last index, and an empty list gives -1.
        var elapsed = 0.0
        for ((index, seconds) in keys.withIndex()) {
            elapsed += seconds * 1000
            if (elapsed > offset) return index
        }
        return keys.size - 1
    }

    /** Downloads segment [index] into [dir]; returns (index, file). */
    fun downloadSegment(url: String, index: Int, dir: File?, info: SegmentInfo): Pair<Int, File>? {
        val folder = dir ?: throw IOException("No temporary folder")
        folder.mkdirs()
        // The file is named by the index, so a retry overwrites the same file.
        val file = File(folder, "segment_$index")
        var lastError: IOException? = null
        // Only IOException is retried. Other exceptions propagate at once, and after the third
        // failed attempt the last IOException is thrown.
        repeat(SEGMENT_ATTEMPTS) {
            try {
                val builder = Request.Builder().url(url)
                // A byte-range segment gets an inclusive Range header: offset 1000 with length 500
                // gives bytes=1000-1499. A negative length fetches the whole resource.
                if (info.length >= 0L) builder.header("Range", "bytes=${info.offset}-${info.offset + info.length - 1}")
                HlsDownloadQueue.instance.client.newCall(builder.build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code} for segment $index")
                    val body = response.body ?: throw IOException("Empty segment $index")
                    file.outputStream().use { body.byteStream().copyTo(it) }
                }
                // repeat is inline, so this return leaves downloadSegment itself with the first
                // successful attempt.
                return index to file
            } catch (e: IOException) {
                lastError = e
            }
        }
        throw lastError!!
    }

    /** Writes the downloaded segments in order at [offset]; returns the bytes written. */
    fun writeSegments(handle: OutputHandle, offset: Long, results: List<Pair<*, *>?>): Long {
        val channel = (handle.stream ?: throw IOException("File closed")).channel
        // A download that starts over drops what an earlier run left in the file.
        if (offset == 0L) channel.truncate(0L)
        // Writing starts at offset and overwrites whatever bytes lie there, so a resumed run
        // continues at the saved write position.
        channel.position(offset)
        var written = 0L
        for (result in results) {
            // Null entries and entries with a null file are skipped.
            val file = result?.second as File? ?: continue
            FileInputStream(file).use { input ->
                val source = input.channel
                var position = 0L
                val size = source.size()
                // transferTo may move fewer bytes than requested, so the loop repeats until the
                // whole segment is copied.
                while (position < size) position += source.transferTo(position, size - position, channel)
                written += size
            }
            // A segment file is deleted only after it has been copied without an exception.
            file.delete()
        }
        return written
    }

    /** Saves the resume point and reports the progress. */
    fun notifyProgress(progress: Float, speed: Long, bytes: Long, total: Long, current: Int, count: Int, offset: Long) {
        // These record fields change in memory only; the queue's save below writes them to the row
        // together with the status.
        task.record?.let {
            it.downloadedBytes = bytes
            it.totalSize = total
            it.downloadedSegments = current
            it.totalSegments = count
            it.downloadedSegmentsFilePos = offset
        }
        // The resume point is stored before listeners see the progress.
        task.queue?.save(task)
        progressCallback.onProgress(progress, speed, bytes, total, current, count, offset)
    }

    fun cleanup() {
        // Closing the handle also closes its descriptor or RandomAccessFile.
        outputStream?.close()
        outputStream = null
    }

    private fun load(url: URL): String {
        val request = Request.Builder().url(url).build()
        // use closes the response, and the whole body is read as one string.
        HlsDownloadQueue.instance.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for playlist $url")
            return response.body?.string() ?: throw IOException("Empty playlist $url")
        }
    }

    companion object {
        private const val SEGMENT_ATTEMPTS = 3
    }
}
