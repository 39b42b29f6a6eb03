package common

/** The reward screens' name for the app's dialogs. */
typealias DialogUtils = dialog.DialogUtils
