// Stand-in for Play services' DynamiteModule.VersionPolicy.IVersions: the local and remote
// versions of a module (none here: both are 0).
package meta

import android.content.Context

open class StatusSource {
    open fun readValue(context: Context, moduleId: String): Int = 0
    open fun readLimit(context: Context, moduleId: String, allowRemote: Boolean): Int = 0
}
