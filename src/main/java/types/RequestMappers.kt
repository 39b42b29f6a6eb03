/*
 * Aliases only: each name refers directly to an enum in the enums package, with no conversion
 * added.
 */
package types

// The request layer's names for the engine enums of the `requests` table.
typealias PriorityMapper = enums.Priority
typealias RequestStatus = enums.Status
typealias ErrorMapper = enums.DownloadError
typealias NetworkTypeMapper = enums.NetworkType
typealias EnqueueActionMapper = enums.EnqueueAction
