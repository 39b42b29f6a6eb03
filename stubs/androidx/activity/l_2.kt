// Stand-in for androidx.activity's private ReportFullyDrawnExecutor: the runnable that TaskDispatcher
// kind 21 runs once.
package androidx.activity

class l_2 {
    @JvmField var e: Runnable? = null
}
