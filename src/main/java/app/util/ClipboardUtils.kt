package app.util

/** The dialogs' name for [clipboard.ClipboardUtils]. */
typealias ClipboardUtils = clipboard.ClipboardUtils
