package log

/** The name the storage helper gives [app.logging.CrashReporter]. */
typealias Logger = app.logging.CrashReporter
