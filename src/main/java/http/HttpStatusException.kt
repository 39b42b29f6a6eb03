/*
 * An IOException that carries an HTTP status, with a default message such as "HTTP 404".
 */
package http

import java.io.IOException

/** A request answered with an HTTP error status. */
class HttpStatusException(private val code: Int, message: String? = "HTTP $code", cause: Throwable? = null) :
    IOException(message, cause) {
    fun statusCode(): Int = code
}
