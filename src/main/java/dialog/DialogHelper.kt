package dialog

/** The name the storage hint sheet gives [DialogUtils]. */
typealias DialogHelper = DialogUtils
