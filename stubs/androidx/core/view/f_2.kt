// Stand-in for androidx.core's ContentInfoCompat builder parts under their obfuscated names:
// f_2 = ContentInfoCompat.BuilderCompat (m = setLinkUri), g_2 = its pre-31 implementation (e = clip,
// E = source). build() makes the real ContentInfoCompat.
package androidx.core.view

import android.content.ClipData
import android.net.Uri
import android.os.Bundle

abstract class f_2 {
    protected var clip: ClipData? = null
    protected var source = 0
    private var linkUri: Uri? = null
    private var extras: Bundle? = null

    fun m(uri: Uri?) { linkUri = uri }
    fun setExtras(bundle: Bundle?) { extras = bundle }
    fun build(): ContentInfoCompat =
        ContentInfoCompat.Builder(clip!!, source).setLinkUri(linkUri).setExtras(extras).build()
}

class g_2 : f_2() {
    var e: ClipData?
        get() = clip
        set(value) { clip = value }
    var E: Int
        get() = source
        set(value) { source = value }
}
