package task

/** The downloads list's name for its delayed on-resume task, [app.bridge.TaskDispatcher] kind 28. */
typealias ResumeTask = app.bridge.TaskDispatcher
