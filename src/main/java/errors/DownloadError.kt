package errors

/** The error of a file's lookup or download, wrapping its cause and keeping its message. */
class DownloadError(cause: Throwable) : Exception(cause.message, cause)
