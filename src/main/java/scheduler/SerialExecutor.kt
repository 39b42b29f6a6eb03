package scheduler

/** The executor that runs posted tasks one after another. */
typealias SerialExecutor = java.util.concurrent.Executor
