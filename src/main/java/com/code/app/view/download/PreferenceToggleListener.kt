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
        // Value 0 is the "complete" tip and every other value the "overwrite" tip; either one
        // stores its flag, so the next download starts without the tip sheet.
        when (value) {
            0 -> {
                preferences.edit().putBoolean(fragment.getString(R.string.pref_tip_today_complete), true).apply()
            }
            else -> {
                preferences.edit().putBoolean(fragment.getString(R.string.pref_tip_today_overwrite), true).apply()
            }
        }
    }
}
