// Stand-in for UMP's default request parameters (the name the app gives them).
package app.download

object ConsentConstants {
    @JvmField
    val defaults: Map<String, String> = emptyMap()
}
