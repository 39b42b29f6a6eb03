/*
 * Wraps one engine result so it can be posted to a Handler; run picks the callback type by kind
 * and calls it once.
 */
package app.util

import com.code.app.downloader.manager.FailureCallback
import enums.DownloadError

/**
 * Delivers an engine result to its callback, posted on the main thread. Kinds 19, 25 and 27 carry
 * an error for a [FailureCallback]; the others carry a result for an [Action].
 */
class CallbackRunnable(private val kind: Int, private val callback: Any?, private val payload: Any?) : Runnable {
    override fun run() {
        when (kind) {
            // A null callback skips the call entirely, payload cast included.
            19, 25, 27 -> (callback as FailureCallback?)?.call(payload as DownloadError)
            else -> (callback as Action?)?.call(payload)
        }
    }
}
