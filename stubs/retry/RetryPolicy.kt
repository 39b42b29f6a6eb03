// Stand-in for Crashlytics' Settings.SessionData (max custom keys, max complete sessions).
package retry

/**
 * Drops both limits, unlike SessionData, which keeps them as public fields.
 */
class RetryPolicy(maxCustomExceptionEvents: Int, maxCompleteSessionsCount: Int)
