/*
 * An IOException for failed lookups. It is built from a message, or by wrapping another
 * IOException, whose message it copies and which it keeps as the cause.
 */
package app.data.exception

import java.io.IOException

/**
 * A lookup failed because the network could not be reached or a request failed on the wire.
 * The link-lookup result shows it under the "failed to get link" title.
 */
class NetworkException : IOException {
    constructor(message: String) : super(message)
    constructor(cause: IOException) : super(cause.message, cause)
}
