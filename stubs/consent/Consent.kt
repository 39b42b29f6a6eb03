// Stand-in for Google's User Messaging Platform (UMP, not served): the consent form, its request
// and its form cache. No form is ever loaded or shown here.
package consent

import android.content.Context

class ConsentRequest {
    var deviceInfo: String? = null
}

class ConsentForm(context: Context, request: ConsentRequest? = null) {
    var callback: Any? = null
}

/** The cache of loaded forms (F_3 = current form, e and E = its cached parts). */
class ConsentFormCache(listener: Any?) {
    @JvmField
    var F_3: Any? = null
    @JvmField
    val e = HashMap<Any, Any>()
    @JvmField
    val E = HashMap<Any, Any>()
}
