package com.code.app.view.download

/** Field the download list is sorted by. */
enum class SortBy {
    NAME,
    MODIFIED,
    SIZE
}
