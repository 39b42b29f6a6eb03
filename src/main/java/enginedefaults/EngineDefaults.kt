/*
 * Fixed values for building an engine. The logger tags its lines "fetch2", and one instance of it
 * is shared by every caller.
 */
package enginedefaults

import engine.EngineLogger
import enums.NetworkType
import enums.PrioritySort

/** Defaults of a new engine: no global network rule (each request has its own), FIFO, no auto retry. */
object EngineDefaults {
    @JvmField
    val networkPolicy: NetworkType = NetworkType.GLOBAL_OFF

    @JvmField
    val logger: EngineLogger = EngineLogger("fetch2")

    @JvmField
    val priorityPolicy: PrioritySort = PrioritySort.ASC

    const val retryPolicy: Int = 0
}
