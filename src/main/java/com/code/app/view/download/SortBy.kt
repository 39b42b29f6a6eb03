package com.code.app.view.download

/** Field the Downloads list is sorted by. */
enum class SortBy {
    NAME,
    MODIFIED,
    SIZE
}
