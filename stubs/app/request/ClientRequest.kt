// Stand-in for a library request that names its source.
package app.request

fun interface ClientRequest {
    fun sourceId(): String?
}
