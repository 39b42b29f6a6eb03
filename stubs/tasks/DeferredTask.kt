// Stand-in for a library's deferred task, run by TaskDispatcher kind 25.
package tasks

open class DeferredTask(private val block: () -> Unit = {}) {
    companion object {
        @JvmStatic
        fun execute(task: DeferredTask) = task.block()
    }
}
