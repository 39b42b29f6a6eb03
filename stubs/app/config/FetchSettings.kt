// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings.
package app.config

class FetchSettings {
    var intervalSeconds: Long = 43200L
    var fetchTimeoutSeconds: Long = 60L
}
