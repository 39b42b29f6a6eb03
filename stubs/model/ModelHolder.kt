// Stand-in for play-services-cast-framework's CastContext parts handed to its analytics.
package model

import android.content.Context

class ModelHolder(val context: Context, val options: Any?, val router: Any?, val logger: Any?, val tracker: Any?)
