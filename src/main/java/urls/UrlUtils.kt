package urls

object UrlUtils {

    /** True for a link to something on this device (a file or content Uri): it needs no network. */
    @JvmStatic
    fun isLocalUrl(url: String?): Boolean = isUriPath(url)

    /** True when [path] is a file or content Uri rather than a plain file path. */
    @JvmStatic
    fun isUriPath(path: String?): Boolean =
        path != null && (path.startsWith("content://") || path.startsWith("file://"))
}
