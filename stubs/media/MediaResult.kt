// Stand-in for play-services-cast's RemoteMediaClient results and logger (not served).
package media

import com.google.android.gms.common.api.Status

class MediaResult(status: Status, kind: Int)

/** A result that can be set once; a second set throws IllegalStateException. */
class PendingMediaResult {
    var result: MediaResult? = null
        private set

    fun setResult(value: MediaResult) {
        check(result == null) { "Result already set" }
        result = value
    }
}

object MediaClient {
    @JvmField
    val LOG = Logger("RemoteMediaClient")

    class Logger(val tag: String) {
        fun format(message: String): String = message
    }
}
