/*
 * Passes handled errors to CrashReporter from one injectable singleton with a no-argument
 * constructor.
 */
package com.code.app.view.main.report

import app.logging.CrashReporter
import javax.inject.Inject
import javax.inject.Singleton

/** Reports a handled error (a failed lookup or download, no free space) to the crash log. */
@Singleton
class ErrorReporter @Inject constructor() {
    fun report(error: Throwable) = CrashReporter.report(error)
}
