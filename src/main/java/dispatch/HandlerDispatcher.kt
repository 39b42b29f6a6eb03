/*
 * Owns a started HandlerThread and queues work on its looper. execute runs the work inline when
 * the caller is already on that thread, instead of posting it.
 */
package dispatch

import android.os.Handler
import android.os.HandlerThread

/** The engine's own thread: every engine operation runs here, one after another. */
class HandlerDispatcher(name: String) {
    private val thread = HandlerThread(name).apply { start() }

    @JvmField
    val handler: Handler = Handler(thread.looper)

    fun post(runnable: Runnable) {
        handler.post(runnable)
    }

    fun postDelayed(runnable: Runnable, delayMillis: Long) {
        handler.postDelayed(runnable, delayMillis)
    }

    /** Runs [runnable] on the engine thread (at once when already on it). */
    fun execute(runnable: Runnable) {
        if (Thread.currentThread() === thread) runnable.run() else handler.post(runnable)
    }

    fun close() {
        // quitSafely lets messages that are already due run, then stops the looper; posts made
        // after that do not run.
        thread.quitSafely()
    }
}
