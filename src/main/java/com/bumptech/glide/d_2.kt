/*
 * Finds a view by id under a root view, for the view binding.
 */
package com.bumptech.glide

import android.view.View
import android.view.ViewGroup

/** The app's view-binding helper. */
object d_2 {

    /** The descendant of [rootView] with the given id, or null (the binding's required-view lookup). */
    @JvmStatic
    fun j(id: Int, rootView: View): View? {
        // The root itself is never matched: only its children's subtrees are searched, in child
        // order.
        if (rootView !is ViewGroup) return null
        for (i in 0 until rootView.childCount) {
            val view = rootView.getChildAt(i).findViewById<View>(id)
            if (view != null) return view
        }
        return null
    }
}
