package reporting

/** The name the file info binding gives [app.logging.CrashReporter]. */
typealias ErrorReporter = app.logging.CrashReporter
