/*
 * Aliases only: both names are the request store types themselves, not wrappers.
 */
package data

typealias DownloadDatabase = app.downloader.query.RequestStore

typealias DownloadInfo = app.downloader.query.RequestInfo
