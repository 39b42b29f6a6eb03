// Stand-in for androidx.core's InputContentInfoCompat as the merged IME callback uses it (impl =
// the platform-specific part) and, built from a clip, as its ContentInfoCompat builder.
package content

import android.content.ClipData
import androidx.core.view.f_2

class CompatWrapper(val impl: Any?) : f_2() {
    constructor(clip: ClipData, source: Int) : this(null) {
        this.clip = clip
        this.source = source
    }
}
