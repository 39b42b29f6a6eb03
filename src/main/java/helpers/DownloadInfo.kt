/*
 * A read-only view of a plain-file download: its target path, its Uri and its stored extras.
 */
package helpers

import android.net.Uri
import extras.ExtrasBundle

/** Read view of a plain-file download as the engine reports it. */
interface DownloadInfo {
    /** Target file path or content uri. */
    fun file(): String

    fun fileUri(): Uri

    fun extras(): ExtrasBundle
}
