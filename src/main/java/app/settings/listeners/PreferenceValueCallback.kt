/*
 * A callback that saves a dialog result into shared preferences.
 */
package app.settings.listeners

import androidx.preference.Preference
import com.code.app.view.more.settings.SettingsActivity.SettingsFragment

/**
 * Stores what a settings dialog returns under [preference]'s key: kind 0 a number typed in the
 * unit of SettingsFragment.limitUnit (saved as a Long of base units), kind 1 the edited list
 * (saved comma-joined).
 */
class PreferenceValueCallback(
    private val fragment: SettingsFragment,
    private val preference: Preference,
    private val kind: Int
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // Without shared preferences nothing is stored; every path returns Unit.
        val preferences = fragment.preferenceManager.sharedPreferences ?: return Unit
        if (kind == 0) {
            // Text that is not a whole number is ignored, leaving the stored value and the summary
            // as they were.
            val number = (value as String).toLongOrNull() ?: return Unit
            // Example: with a limitUnit of 1000, typing 5 stores 5000 and shows 5 as the summary.
            preferences.edit().putLong(preference.key, number * fragment.limitUnit).apply()
            preference.summary = number.toString()
        } else {
            // Example: the list [a, b] is stored as a,b.
            preferences.edit().putString(preference.key, (value as List<*>).joinToString(",")).apply()
        }
        return Unit
    }
}
