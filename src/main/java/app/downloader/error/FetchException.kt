package app.downloader.error

/** The engine's error type under the name the request layer uses. */
typealias FetchException = engineerrors.EngineException
