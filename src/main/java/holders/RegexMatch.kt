package holders

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import com.code.app.downloader.manager.DownloadManager3

/**
 * What DownloadConfigLoadTask needs to apply the saved Settings to a read download config: the
 * resources (for the preference keys), the preferences, a context and the download manager.
 */
class RegexMatch(
    val resources: Resources,
    val preferences: SharedPreferences,
    val context: Context,
    val manager: DownloadManager3?,
    val kind: Int,
)
