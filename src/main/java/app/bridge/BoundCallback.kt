/*
 * A kind-switched function reference that takes one argument. Kind 0 passes invalidated table
 * names to a Room InvalidationTracker. Kind 1 records a fetched FileInfo in a download input view,
 * turning known errors into readable messages. Kind 2 cancels a coroutine Job with the throwable
 * as its cause. Any other kind sets pager.D0 from whether a number is zero.
 */
package app.bridge

import androidx.room.InvalidationTracker
import com.code.app.R
import com.code.app.downloader.model.FileInfo
import com.code.app.view.download.DownloadInputController
import com.stfalcon.imageviewer.common.pager.MultiTouchViewPager
import errors.DownloadError
import http.HttpStatusException
import java.io.FileNotFoundException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

class BoundCallback(
    arity: Int,
    boundReceiver: Any?,
    owner: Class<*>?,
    name: String?,
    signature: String?,
    flags: Int,
    @JvmField val kind: Int
) : kotlin.jvm.internal.FunctionReferenceImpl(arity, boundReceiver, owner, name, signature, flags), (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
        // The set must hold only strings; each element is cast, so any other type throws.
        p1 as Set<*>
        val tracker = receiver as InvalidationTracker

        // Every registered observer is told which of its tables were invalidated.
        tracker.notifyObserversByTableNames(*p1.map { it as String }.toTypedArray())
        return Unit
            }
            1 -> {
        val info = p1 as FileInfo?
        val controller = receiver as DownloadInputController
        // With no input view attached, the result is dropped entirely.
        controller.inputView?.let {
            info?.let { fileInfo ->
                fileInfo.isFetched = true
                fileInfo.error?.let { e ->
                    fileInfo.errorMessage = e.message
                    if (e is SSLPeerUnverifiedException) {
                        fileInfo.errorHint = controller.context().getString(R.string.error_ssl_remove_key)
                    } else if (e is HttpStatusException) {
                        // Only status 403 is rewritten. It keeps the original cause, or a plain
                        // "Forbidden" exception when there is none. Other status codes keep their
                        // own message.
                        if (e.statusCode() == 403) {
                            fileInfo.error =
                                DownloadError(
                                    e.cause
                                        ?: Exception("Forbidden")
                                )
                            fileInfo.errorMessage = controller.context().getString(R.string.error_forbidden)
                        }
                    } else if (e is FileNotFoundException) {
                        // The source is appended on a new line after the local fetch message.
                        fileInfo.errorMessage =
                            controller.context()
                                .getString(R.string.error_file_local_fetch) + "\n" + fileInfo.source
                    }
                }
                it.addFileInfo(fileInfo)
            }
            // The count label is refreshed even when no FileInfo arrived.
            it.tvFileInfo.text = controller.context().getString(R.string.file_count, it.fileCount)
        }
        return Unit
            }
            2 -> {
        val error = p1 as Throwable
        val job = receiver as Job

        // The cancellation carries the error's message and keeps the error as its cause, so the
        // error can be read back from the cancellation.
        job.cancel(CancellationException(error.message, error))
        return Unit
            }
            else -> {
        val value = (p1 as Number).toInt()
        val pager = receiver as MultiTouchViewPager

        // D0 is true only for 0. Every other value, negative ones included, sets it false.
        pager.D0 = value == 0
        return Unit
            }
        }
    }
}
