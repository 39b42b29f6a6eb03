package app.ui.dialog

/** The settings screen's name for [dialog.DialogUtils]. */
typealias DialogUtils = dialog.DialogUtils
