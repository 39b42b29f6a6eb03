package downloadmode

/** How the http downloader fetches a file: one connection, or split into parallel ranges. */
enum class DownloaderMode { SEQUENTIAL, PARALLEL }
