package com.code.app.view.download

/** The row model of the Downloads list under the name some files use. */
typealias DownloadListItem = DownloadItem
