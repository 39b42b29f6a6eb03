package app.util

/** A database call run as a task. */
typealias DatabaseTask = java.util.concurrent.Callable<*>
