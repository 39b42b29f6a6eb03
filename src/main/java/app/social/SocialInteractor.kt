/*
 * Logs one Firebase Analytics event per downloaded link.
 */
package app.social

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import javax.inject.Inject

/** Reports which sites links are downloaded from (the site's host only, never the link). */
class SocialInteractor @Inject constructor(private val context: Context) {
    fun trackUrl(url: String) {
        // A link with no host, such as text without a scheme, reports nothing.
        val host = Uri.parse(url.trim()).host ?: return
        val params = Bundle().apply { putString("site", host.removePrefix("www.")) }
        FirebaseAnalytics.getInstance(context).logEvent("download_link", params)
    }
}
