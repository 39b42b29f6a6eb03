package androidx.room

import com.code.app.R
import com.code.app.downloader.model.FileInfo
import com.code.app.view.download.DownloadInputController
import com.stfalcon.imageviewer.common.pager.MultiTouchViewPager
import errors.DownloadError
import http.HttpStatusException
import java.io.FileNotFoundException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.concurrent.withLock
import kotlinx.coroutines.i0_2

class g_2(
    arity: Int,
    boundReceiver: Any?,
    owner: Class<*>?,
    name: String?,
    signature: String?,
    flags: Int,
    @JvmField val kind: Int
) : kotlin.jvm.internal.j(arity, boundReceiver, owner, name, signature, flags), (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
        p1 as Set<*>
        val tracker = receiver as i_2

        // The observer map is copied while the lock is held, so iteration happens after the lock
        // is released.
        val observers = tracker.d.withLock {
            tracker.c.values.toList()
        }
        val iterator = observers.iterator()
        if (iterator.hasNext()) {
            // Any registered observer ends in a NullPointerException.
            iterator.next() as o_2
            throw NullPointerException()
        }
        return Unit
            }
            1 -> {
        val info = p1 as FileInfo?
        val controller = receiver as DownloadInputController
        controller.inputView?.let {
            info?.let { fileInfo ->
                fileInfo.setFetched(true)
                fileInfo.getError()?.let { e ->
                    fileInfo.setErrorMessage(e.message)
                    if (e is SSLPeerUnverifiedException) {
                        fileInfo.setErrorHint(controller.context().getString(R.string.error_ssl_remove_key))
                    } else if (e is HttpStatusException) {
                        // Only status 403 is rewritten. It keeps the original cause, or a plain
                        // "Forbidden" exception when there is none. Other status codes keep their
                        // own message.
                        if (e.statusCode() == 403) {
                            fileInfo.setError(
                                DownloadError(
                                    e.cause
                                        ?: Exception("Forbidden")
                                )
                            )
                            fileInfo.setErrorMessage(controller.context().getString(R.string.error_forbidden))
                        }
                    } else if (e is FileNotFoundException) {
                        // The source is appended on a new line after the local fetch message.
                        fileInfo.setErrorMessage(
                            controller.context()
                                .getString(R.string.error_file_local_fetch) + "\n" + fileInfo.getSource()
                        )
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
        val job = receiver as i0_2

        job.k(error)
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
