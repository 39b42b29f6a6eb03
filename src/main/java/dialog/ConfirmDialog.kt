package dialog

/** The downloads list's name for [DialogUtils] when it asks for a file name. */
typealias ConfirmDialog = DialogUtils
