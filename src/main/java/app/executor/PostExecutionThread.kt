package app.executor

/** The name the content repository gives [app.thread.PostExecutionThread]. */
typealias PostExecutionThread = app.thread.PostExecutionThread
