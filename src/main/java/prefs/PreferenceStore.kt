package prefs

/** The clipboard check's name for the app's preferences. */
typealias PreferenceStore = PreferencesProvider
