// Stand-in for a library's pending request, completed once by TaskDispatcher kind 12.
package requests

class PendingRequest(val owner: Owner, val listener: Listener?) {
    var completed = false
    val result: Any? = null

    fun interface Listener {
        fun onComplete(result: Any?)
    }

    class Owner {
        val pendingRequests: MutableList<PendingRequest> = ArrayList()
    }
}
