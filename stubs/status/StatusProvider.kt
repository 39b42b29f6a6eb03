// Stand-in for Play services' DynamiteModule.VersionPolicy (not served), as AppMediator implements it.
package status

import android.content.Context
import meta.StatusSource
import result.StatusResult

interface StatusProvider {
    fun computeStatus(context: Context, source: String, settings: StatusSource): StatusResult
}
