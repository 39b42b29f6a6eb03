package downloads

/** The `hlsdownload` row under the name its binder uses. */
typealias DownloadInfo = app.download.hls.DownloadInfo
