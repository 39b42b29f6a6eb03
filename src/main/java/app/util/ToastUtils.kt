package app.util

/** The dialogs' name for [ui.ToastUtils]. */
typealias ToastUtils = ui.ToastUtils
