/*
 * Gives engine types their model names: NetworkType, and FetchError for enums.DownloadError.
 */
package model

typealias NetworkType = enums.NetworkType
typealias FetchError = enums.DownloadError
