/*
 * Every accessor leads to PreferenceManager's default SharedPreferences, and the name functions
 * return that file's name. The other functions are aliases that return the same file or the same
 * name.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * The app's one preferences file: the default file that the Settings screen writes, so a key
 * written in one place is read back in every other.
 */
object PreferencesProvider {

    /** Name of the default preferences file ("<package>_preferences"). */
    @JvmStatic
    fun defaultPreferencesName(context: Context): String = context.packageName + "_preferences"

    /** Same as [defaultPreferencesName]. */
    @JvmStatic
    fun getPreferencesName(context: Context): String = defaultPreferencesName(context)

    /** Same as [defaultPreferencesName]. */
    @JvmStatic
    fun preferencesName(context: Context): String = defaultPreferencesName(context)

    /**
     * For a package named com.example.app this is the file com.example.app_preferences, the name
     * that defaultPreferencesName builds.
     */
    @JvmStatic
    fun getDefault(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    /** Same as [getDefault]. */
    @JvmStatic
    fun get(context: Context): SharedPreferences = getDefault(context)

    /** Same as [getDefault]. */
    @JvmStatic
    fun defaultPreferences(context: Context): SharedPreferences = getDefault(context)

    /** Same as [getDefault]. */
    @JvmStatic
    fun getDefaultSharedPreferences(context: Context): SharedPreferences = getDefault(context)
}
