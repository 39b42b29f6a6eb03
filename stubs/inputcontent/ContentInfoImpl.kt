// Stand-in for androidx.core's InputContentInfoCompat implementation interface.
package inputcontent

import android.content.ClipDescription
import android.net.Uri

/**
 * Lacks releasePermission, which androidx's implementation interface also declares.
 */
interface ContentInfoImpl {
    val description: ClipDescription
    fun contentUri(): Uri
    fun linkUri(): Uri?
    fun requestPermission()
    fun unwrap(): Any?
}
