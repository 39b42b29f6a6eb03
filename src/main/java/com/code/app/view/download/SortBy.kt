/*
 * Names the field the Downloads list sorts by; OrderBy only aliases the downloader's SortOrder.
 */
package com.code.app.view.download

/** Field the Downloads list is sorted by. */
enum class SortBy {
    NAME,
    MODIFIED,
    SIZE
}

/** The list's name for the sort direction, [com.code.app.downloader.model.SortOrder]. */
typealias OrderBy = com.code.app.downloader.model.SortOrder
