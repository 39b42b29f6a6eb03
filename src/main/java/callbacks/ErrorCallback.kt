package callbacks

/** The engine's error callback under the name the task runners use. */
typealias ErrorCallback = com.code.app.downloader.manager.FailureCallback
