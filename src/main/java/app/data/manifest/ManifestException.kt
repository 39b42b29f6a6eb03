package app.data.manifest

/** The server refused the HLS manifest (HTTP 403); the message is the response body. */
open class ManifestException(message: String) : Exception(message)
