/*
 * Fills an AlertBuilder with a fixed message, an OK button with no click action, and a dismiss
 * listener bound to the download input view and preferences.
 */
package com.code.app.view.download

import alert.AlertBuilder
import android.content.SharedPreferences
import com.code.app.R

internal class AlertConfigurator(
    private val holder: DownloadInputView,
    private val preferences: SharedPreferences,
    private val type: Int
) : (AlertBuilder) -> Unit {

    override fun invoke(builder: AlertBuilder) {
        // Any non-zero type, for example 3, gives listener mode 1; only 0 gives mode 0, and the
        // message and button are the same in both branches.
        if (type != 0) {
            with(builder) {
                messageRes = 2131952144
                onDismiss = AlertClickListener(holder, preferences, 1)
                setPositiveButton(R.string.label_ok, null)
            }
        } else {
            with(builder) {
                messageRes = 2131952144
                onDismiss = AlertClickListener(holder, preferences, 0)
                setPositiveButton(R.string.label_ok, null)
            }
        }
    }
}
