package logging

/** The More tab's name for the app's crash and log reporter. */
typealias Logger = app.logging.CrashReporter
