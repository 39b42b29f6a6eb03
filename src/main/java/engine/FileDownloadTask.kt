package engine

import android.net.Uri
import app.download.task.EventDispatcher
import app.downloader.query.RequestInfo
import engineerrors.EngineException
import enums.DownloadError
import enums.Status
import okhttp3.Call
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Downloads one request into its file: resumes from the bytes already written when the server
 * allows it, reports progress, speed and ETA, and retries up to the request's retry limit.
 * [interrupt] (pause, cancel, delete) stops it; after that it writes no more state.
 */
class FileDownloadTask(private val info: RequestInfo, private val dispatcher: EventDispatcher) {
    @Volatile
    private var interrupted = false

    @Volatile
    private var call: Call? = null

    private val listener get() = dispatcher.listenerHolder.mainListener

    /** Stops the download and returns its state at that moment. */
    fun interrupt(): RequestInfo {
        synchronized(this) { interrupted = true }
        call?.cancel()
        return info
    }

    fun run() {
        while (true) {
            try {
                download()
                return
            } catch (e: Throwable) {
                if (interrupted) return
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
        }
    }

    private fun download() {
        val url = info.url ?: throw EngineException("empty_url", 0)
        val path = info.file()
        if (path.isEmpty()) throw EngineException("file_not_created: no file path", 0)
        var from = if (info.writtenBytes > 0L) existingLength(path) else 0L
        synchronized(this) {
            if (interrupted) return
            info.status = Status.DOWNLOADING
            info.error = DownloadError.NONE
            dispatcher.store.update(info)
            listener.onStarted(info)
        }
        val input: InputStream
        val length: Long
        val fileServer = dispatcher.configuration.fileServerDownloader
        if (fileServer.canServe(url)) {
            val source = fileServer.open(url, from)
            input = source.first
            length = source.second
        } else {
            val newCall = dispatcher.configuration.downloader.newCall(url, info.headers, from)
            call = newCall
            if (interrupted) newCall.cancel()
            val response = newCall.execute()
            if (!response.isSuccessful) {
                response.close()
                throw IOException("HTTP ${response.code} ${if (response.code == 404) "404 not found" else ""}")
            }
            if (from > 0L && response.code != 206) from = 0L
            val body = response.body ?: throw EngineException("empty_response", 0)
            input = body.byteStream()
            length = body.contentLength()
        }
        info.writtenBytes = from
        info.totalBytes = if (length >= 0L) from + length else -1L
        input.use { stream ->
            openOutput(path, from > 0L).use { output -> copy(stream, output) }
        }
        synchronized(this) {
            if (interrupted) return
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
        while (!interrupted) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            info.writtenBytes += read
            val now = System.currentTimeMillis()
            if (now - lastReport >= interval) {
                val speed = (info.writtenBytes - bytesAtLastReport) * 1000 / (now - lastReport)
                val eta = if (info.totalBytes > 0L && speed > 0L) (info.totalBytes - info.writtenBytes) * 1000 / speed else -1L
                synchronized(this) {
                    if (interrupted) return
                    dispatcher.store.update(info)
                    listener.onProgress(info, eta, speed)
                }
                lastReport = now
                bytesAtLastReport = info.writtenBytes
            }
        }
        output.flush()
        if (interrupted) throw IOException("interrupted")
    }

    /** Bytes already in the target (a resumed download continues from there). */
    private fun existingLength(path: String): Long =
        if (path.startsWith("content://")) info.writtenBytes else File(path).let { if (it.exists()) it.length() else 0L }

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
}
