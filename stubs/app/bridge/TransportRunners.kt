// Stand-ins for datatransport's Uploader and WorkInitializer (their parts the merged callbacks use).
package app.bridge

import transportctx.EventContext

class UploadRunner(val metricsStore: Any?, val workScheduler: SchedulerBootstrap.Scheduler)

class SchedulerBootstrap(val eventStore: Any?, val scheduler: Scheduler) {
    fun interface Scheduler {
        fun schedule(context: EventContext, attempt: Int, force: Boolean)
    }
}
