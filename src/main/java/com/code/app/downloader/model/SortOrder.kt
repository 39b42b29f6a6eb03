package com.code.app.downloader.model

/** Order of the download list: ascending/descending by the chosen field, or by creation time. */
enum class SortOrder {
    ASC,
    DESC,
    CREATED_ASC,
    CREATED_DESC
}
