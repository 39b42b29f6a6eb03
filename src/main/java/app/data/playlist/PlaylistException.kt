package app.data.playlist

/** A playlist could not be read or holds nothing to download; it is not retried. */
class PlaylistException(message: String?, cause: Throwable? = null) : Exception(message, cause)
