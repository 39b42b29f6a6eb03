package com.code.app.view.main.report

/** The name the content repository gives [ErrorReporter]. */
typealias ErrorReport = ErrorReporter
