/*
 * A settable cache folder; when it is null, DownloadClient uses the context's.
 */
package app.download

import java.io.File

/** Where the download http client keeps its cache. */
object DownloadEnvironment {
    @JvmStatic
    var cacheDir: File? = null
}
