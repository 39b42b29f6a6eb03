package com.code.app.view.download

import android.content.SharedPreferences
import android.view.View
import com.code.app.R

class PreferenceToggleListener(
    val preferences: SharedPreferences,
    val fragment: DownloadListFragment,
    val value: Int,
) : (View) -> Unit {
    override fun invoke(view: View) {
        // Value 0 stores true under the remove-ads key. Every other value, negatives included,
        // stores false.
        when (value) {
            0 -> {
                preferences.edit().putBoolean(fragment.getString(R.string.pref_key_remove_ads), true).apply()
            }
            else -> {
                preferences.edit().putBoolean(fragment.getString(R.string.pref_key_remove_ads), false).apply()
            }
        }
    }
}
