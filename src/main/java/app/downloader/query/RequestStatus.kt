/*
 * Aliases that let engine code use its own names for these types.
 */
package app.downloader.query

typealias RequestStatus = enums.Status

/** The `requests` rows as the engine's processor reads them. */
typealias DownloadInfo = RequestInfo

typealias DownloadDao = RequestStore
