package com.code.app.view.download

import android.content.DialogInterface
import android.content.SharedPreferences
import com.code.app.R

/**
 * Closing the download panel's tip remembers that it was seen; kind 1 then puts the cursor back
 * in the link field.
 */
internal class AlertClickListener(
    private val inputView: DownloadInputView,
    private val preferences: SharedPreferences,
    private val kind: Int,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        preferences.edit().putBoolean(inputView.context.getString(R.string.pref_input_tip_seen), true).apply()
        if (kind == 1) inputView.etDownloadURL.requestFocus()
    }
}
