package prefs

/** The main screen's name for [PreferencesProvider]. */
typealias PreferenceUtils = PreferencesProvider

/** The downloads list's name for [PreferencesProvider]. */
typealias DefaultPreferences = PreferencesProvider
