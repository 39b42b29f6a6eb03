// Stand-in for a class the shrinker merged into this package (f): here, as the native-ad source
// uses it (kind 4), a detach listener that destroys the native ad [e] when its view leaves the window.
package androidx.appcompat.view.menu

import android.view.View
import com.google.android.gms.ads.nativead.NativeAd

class f_2(kind: Int) : View.OnAttachStateChangeListener {
    @JvmField
    var e: NativeAd? = null

    override fun onViewAttachedToWindow(v: View) {}

    override fun onViewDetachedFromWindow(v: View) {
        v.removeOnAttachStateChangeListener(this)
        e?.a()
        e = null
    }
}
