// Stand-in for Crashlytics' Settings.FeatureFlagData (collect reports, ANRs, build ids).
package options

/**
 * Drops all three flags, unlike FeatureFlagData, which keeps them as public fields.
 */
class ConsentOptions(collectReports: Boolean, collectAnrs: Boolean, collectBuildIds: Boolean)
