package pb

/** The name the web view scrapper gives [app.logging.CrashReporter]. */
typealias CrashReporter = app.logging.CrashReporter
