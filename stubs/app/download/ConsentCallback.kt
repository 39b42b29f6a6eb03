// Stand-in for UMP's form dismiss callback (the name the app gives it).
package app.download

fun interface ConsentCallback {
    fun onConsentFormDismissed(error: forms.LoadError?)
}
