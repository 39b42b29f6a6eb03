// Stand-in for androidx.databinding.DataBindingUtil: the default component and inflating a layout
// into its binding (bindings register their layouts in [register]).
package androidx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object DataBindingUtil {
    private val factories = HashMap<Int, (DataBindingComponent?, View) -> ViewDataBinding>()

    /** The component the bindings get. */
    var defaultComponent: DataBindingComponent? = null

    /** Registers how the binding of [layoutId] is built from its inflated root. */
    @JvmStatic
    fun register(layoutId: Int, factory: (DataBindingComponent?, View) -> ViewDataBinding) {
        factories[layoutId] = factory
    }

    @JvmStatic
    fun <T : ViewDataBinding> inflate(inflater: LayoutInflater, layoutId: Int, parent: ViewGroup?, attachToParent: Boolean): T {
        val factory = factories[layoutId]
            ?: throw IllegalArgumentException("No binding is registered for layout $layoutId")
        val root = inflater.inflate(layoutId, parent, attachToParent)
        // Binds only the last added child, whereas the library's DataBindingUtil binds every child
        // a merge layout adds.
        val view = if (attachToParent && parent != null) parent.getChildAt(parent.childCount - 1) else root
        @Suppress("UNCHECKED_CAST")
        return factory(defaultComponent, view) as T
    }
}
