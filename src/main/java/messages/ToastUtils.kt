package messages

/** The name the download action listener gives [ui.ToastUtils]. */
typealias ToastUtils = ui.ToastUtils
