// Stand-in for the Firebase transport runtime's WorkInitializer (not served): its executor, and
// the task it posts to re-schedule the pending uploads.
package app.bridge

import java.util.concurrent.Executor

class WorkRunner(val taskExecutor: Executor)

class WorkTask(runner: WorkRunner, kind: Int) : Runnable {
    /**
     * Empty: nothing gets rescheduled.
     */
    override fun run() {}
}
