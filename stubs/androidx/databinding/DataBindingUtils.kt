// Stand-in for the binding adapters that the generated DataBindingComponent hands out
// (the "visible" adapter the bindings call).
package androidx.databinding

import android.view.View

open class DataBindingUtils {
    open fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
