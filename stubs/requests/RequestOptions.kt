// Stand-in for Crashlytics' CurrentTimeProvider handed to the settings transform.
package requests

open class RequestOptions {
    open fun currentTimeMillis(): Long = System.currentTimeMillis()
}
