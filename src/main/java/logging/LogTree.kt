package logging

/** The dispatcher's name for the app's log. */
typealias LogTree = app.logging.CrashReporter

/** The downloads list's name for the app's error log. */
typealias ErrorLog = app.logging.CrashReporter
