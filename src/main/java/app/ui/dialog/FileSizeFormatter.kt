package app.ui.dialog

/** The download sheet's name for the file-name helpers of [app.util.AppUtils]. */
typealias FileSizeFormatter = app.util.AppUtils
