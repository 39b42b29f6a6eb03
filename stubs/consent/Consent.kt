// Stand-in for Google's User Messaging Platform (UMP, not served): the consent form, its request
// and its form cache. No form is ever loaded or shown here.
package consent

import android.content.Context

class ConsentRequest {
    var deviceInfo: String? = null
}

class ConsentForm(val context: Context, val request: ConsentRequest? = null) {
    var callback: Any? = null
    /** Nothing loads: a form is never available. */
    val isAvailable: Boolean get() = false
}

/** The cache of loaded forms (F_3 = current form, e and E = its cached parts). */
class ConsentFormCache(val listener: Any?) {
    @JvmField
    var F_3: Any? = null
    @JvmField
    val e = HashMap<Any, Any>()
    @JvmField
    val E = HashMap<Any, Any>()
}
