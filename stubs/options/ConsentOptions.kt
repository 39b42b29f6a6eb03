// Stand-in for Crashlytics' Settings.FeatureFlagData (collect reports, ANRs, build ids).
package options

class ConsentOptions(val collectReports: Boolean, val collectAnrs: Boolean, val collectBuildIds: Boolean)
