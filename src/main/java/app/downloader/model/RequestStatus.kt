/*
 * Converts the stored integers of the requests columns back to engine enums, each through that
 * enum's fromValue. RequestStatus is another name for the engine's Status.
 */
package app.downloader.model

import enums.DownloadError
import enums.EnqueueAction
import enums.NetworkType
import enums.Priority
import enums.Status

typealias RequestStatus = enums.Status

/** Stored int values of the `requests` columns back to their enums. */
object RequestEnumMapper {
    @JvmStatic fun priorityOf(value: Int): Priority = Priority.fromValue(value)
    @JvmStatic fun statusOf(value: Int): Status = Status.fromValue(value)
    @JvmStatic fun errorOf(value: Int): DownloadError = DownloadError.fromValue(value)
    @JvmStatic fun networkTypeOf(value: Int): NetworkType = NetworkType.fromValue(value)
    @JvmStatic fun enqueueActionOf(value: Int): EnqueueAction = EnqueueAction.fromValue(value)
}
