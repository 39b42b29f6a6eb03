/*
 * Two aliases that give callers other names for ui.ToastUtils.
 */
package toast

/** The downloads list's names for the app's toasts, [ui.ToastUtils]. */
typealias Toasts = ui.ToastUtils

typealias ToastUtils = ui.ToastUtils
