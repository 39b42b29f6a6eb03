/*
 * Fills an AlertBuilder from two string resources, adds an OK button with no listener, and returns
 * Unit as the required Any? result.
 */
package com.code.app.view.download

import alert.AlertBuilder

/** An error dialog's content: its title, its message and an OK button that closes it. */
class ErrorDialogContent(val titleRes: Int, val messageRes: Int) : (AlertBuilder) -> Any? {
    override fun invoke(builder: AlertBuilder): Any? {
        builder.titleRes = titleRes
        builder.messageRes = messageRes
        builder.setPositiveButton(android.R.string.ok, null)
        return Unit
    }
}
