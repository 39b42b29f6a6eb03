// Stand-in for play-services-cast's media request callbacks (not served).
package requests

interface RequestCallback {
    fun onRequestReplaced(requestId: Long)
    fun onRequestCompleted(requestId: Long, data: Any?, statusCode: Int)
}

class RequestData
