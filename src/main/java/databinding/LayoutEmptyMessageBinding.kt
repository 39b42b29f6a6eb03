/*
 * bind checks the included view's type and wraps it; emptyView then casts the root on every read.
 */
package databinding

import android.view.View
import com.code.app.view.custom.EmptyMessageView

/** Binding of layout/layout_empty_message, included as the empty state of a list. */
class LayoutEmptyMessageBinding(
    /** The EmptyMessageView at the include's root. */
    @JvmField val root: View,
) {
    val emptyView: EmptyMessageView get() = root as EmptyMessageView

    companion object {
        /** Binds the include's root view, which must be an EmptyMessageView. */
        @JvmStatic
        fun bind(view: View): LayoutEmptyMessageBinding {
            // Any other view type throws NullPointerException with the message rootView.
            if (view !is EmptyMessageView) throw NullPointerException("rootView")
            return LayoutEmptyMessageBinding(view)
        }
    }
}
