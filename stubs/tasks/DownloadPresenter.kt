// Stand-in for play-services-ads' search-ads web view presenter (zzs), as the task that builds
// its page url uses it (tasks/DownloadConfigLoadTask.kt mode 0). No ads are searched here.
package tasks

import android.content.Context
import android.webkit.WebView
import com.google.android.gms.internal.ads.L4_2
import java.util.concurrent.Future

class DownloadPresenter(
    val context: Context,
    val webView: WebView?,
    val requestParams: RequestParams,
    val signalSourceFuture: Future<*>
) {
    /** The ad signals, once [signalSourceFuture] has given them. */
    var signalSource: L4_2? = null

    /** The search page's scheme and host; the task appends "#" and the query. */
    fun urlPrefix(): String = "https://www.google.com/"

    /** The search request: query, publisher id, app version and extra query parameters. */
    class RequestParams(
        val query: Any?,
        val pubId: Any?,
        val appVersion: Any?,
        val extraParams: Any?
    )
}
