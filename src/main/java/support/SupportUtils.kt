/*
 * Builds an ExoPlayer data-source factory that reads local files, content and assets itself and
 * hands http(s) links to an HTTP source that sends the given headers and may follow redirects
 * between http and https.
 */
package support

import android.content.Context
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

object SupportUtils {

    /** Reads local and remote streams; remote requests carry the [headers] and follow redirects. */
    @JvmStatic
    fun createDataSourceFactory(context: Context, headers: Map<String, String>): DataSource.Factory =
        DefaultDataSource.Factory(
            context,
            DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers).setAllowCrossProtocolRedirects(true)
        )
}
