package com.google.android.gms.internal.consent_sdk

import android.view.View
import com.code.app.view.custom.EmptyMessageView

/** Binding of layout/layout_empty_message, included as the empty state of a list. */
class e_2(
    /** The EmptyMessageView at the include's root. */
    @JvmField val e: View,
) {
    val emptyView: EmptyMessageView get() = e as EmptyMessageView

    companion object {
        /** Binds the include's root view, which must be an EmptyMessageView. */
        @JvmStatic
        fun d(view: View): e_2 {
            if (view !is EmptyMessageView) throw NullPointerException("rootView")
            return e_2(view)
        }
    }
}
