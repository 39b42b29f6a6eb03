package app.util

/** The dialogs' name for [prefs.PreferencesProvider]. */
typealias PreferencesProvider = prefs.PreferencesProvider
