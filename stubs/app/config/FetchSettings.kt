// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings.
package app.config

class FetchSettings {
    var intervalSeconds: Long = 43200L
    val fetchTimeoutSeconds: Long = 60L
}
