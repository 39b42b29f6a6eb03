// Stand-in for UMP's ConsentInformation update listener.
package listeners

fun interface ConsentListener {
    fun onConsentInfoUpdated()
}
