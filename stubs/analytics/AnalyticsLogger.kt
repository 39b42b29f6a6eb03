// Stand-in for Crashlytics' AnalyticsEventLogger.
package analytics

import android.os.Bundle

interface AnalyticsLogger {
    fun logAnalyticsEvent(breadcrumb: Bundle)
}
