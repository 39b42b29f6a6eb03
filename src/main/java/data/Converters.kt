package data

/** The request store's converters under the name the binders use. */
typealias Converters = util.DownloadUtils
