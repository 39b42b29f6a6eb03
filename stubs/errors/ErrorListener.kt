// Stand-in for UMP's OnConsentFormLoadFailureListener.
package errors

import forms.LoadError

interface ErrorListener {
    fun onLoadFailed(div: LoadError)
}
