// Stand-in for ExoPlayer's package-private AsynchronousMediaCodecCallback (not reachable from the
// app): the flush bookkeeping that TaskDispatcher kind 18 runs.
package codec

open class CodecCallback {
    val lock = Any()
    /**
     * shutDown never becomes true here.
     */
    val shutDown = false
    var pendingFlushCount = 0L
    var internalException: IllegalStateException? = null

    open fun flushInternal() {}
}
