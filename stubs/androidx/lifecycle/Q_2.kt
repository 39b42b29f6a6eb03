// Stand-in for the package-private counters of androidx ProcessLifecycleOwner that TaskDispatcher
// kind 23 reads (its delayed pause/stop dispatch).
package androidx.lifecycle

class Q_2 : LifecycleOwner {
    @JvmField var c = 0
    @JvmField var e = 0
    @JvmField var E = true
    @JvmField var F = true
    @JvmField val H = LifecycleRegistry(this)

    override val lifecycle: Lifecycle get() = H
}
