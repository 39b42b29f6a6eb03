package common

/** The More tab's name for the app's preferences file helper. */
typealias PreferenceHelper = prefs.PreferencesProvider
