// Stand-in for a library's deferred task, run by TaskDispatcher kind 25.
package tasks

class DeferredTask(private val block: () -> Unit) {
    companion object {
        fun execute(task: DeferredTask) = task.block()
    }
}
