// Stand-in, under readable names, for Play services' DynamiteModule.VersionPolicy as AppMediator implements it.
package status

import android.content.Context
import meta.StatusSource
import result.StatusResult

interface StatusProvider {
    fun computeStatus(context: Context, source: String, settings: StatusSource): StatusResult
}
