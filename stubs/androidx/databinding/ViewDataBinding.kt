// Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime is not served
// here): the base of generated bindings, as far as the app's bindings use it.
package androidx.databinding

import android.view.View
import android.view.ViewGroup
import com.code.app.R

abstract class ViewDataBinding protected constructor(
    private val bindingComponent: DataBindingComponent?,
    val root: View,
    localFieldCount: Int
) {
    /** The runtime's field, read by the bindings without a null check: a null one fails there. */
    protected val mBindingComponent: DataBindingComponent
        get() = bindingComponent!!

    private var rebindPending = false
    private val rebindRunnable = Runnable {
        synchronized(this) { rebindPending = false }
        executePendingBindings()
    }

    abstract fun invalidateAll()
    abstract fun hasPendingBindings(): Boolean
    abstract fun setVariable(variableId: Int, variable: Any?): Boolean
    protected abstract fun executeBindings()

    /** Runs the pending bindings now. */
    fun executePendingBindings() {
        if (hasPendingBindings()) executeBindings()
    }

    /** Schedules [executePendingBindings] on the root view's thread. */
    protected fun requestRebind() {
        synchronized(this) {
            if (rebindPending) return
            rebindPending = true
        }
        // Posts on the root view, whereas the library waits for the next Choreographer frame and
        // defers binding while the root is detached.
        if (!root.post(rebindRunnable)) rebindRunnable.run()
    }

    protected fun setRootTag(view: View) {
        view.setTag(R.id.data_binding_tag, this)
    }

    /** ensureBindingComponentIsNotNull: bindings whose adapters are instance methods need a component. */
    protected fun M() {
        checkNotNull(bindingComponent) {
            "Required DataBindingComponent is null in class ${javaClass.simpleName}. " +
                "Set one with DataBindingUtil.setDefaultComponent."
        }
    }

    /** notifyPropertyChanged of the binding's variable: no observers are kept here. */
    protected fun y() {}

    companion object {
        /**
         * Finds the views of a layout by their tags: "layout/<name>_<n>" on the root and
         * "binding_<n>" on the others give their index in the returned array.
         */
        @JvmStatic
        protected fun mapBindings(
            bindingComponent: DataBindingComponent?,
            root: View,
            numBindings: Int,
            includes: Any?,
            viewsWithIds: Any?
        ): Array<Any?> {
            // Ignores includes and viewsWithIds, so views known only by id and included layouts
            // stay null, though the library fills them.
            val bindings = arrayOfNulls<Any?>(numBindings)
            collect(root, bindings)
            return bindings
        }

        private fun collect(view: View, bindings: Array<Any?>) {
            val tag = view.tag as? String
            val index = when {
                tag == null -> -1
                tag.startsWith("layout/") -> tag.substringAfterLast('_').toIntOrNull() ?: -1
                tag.startsWith("binding_") -> tag.removePrefix("binding_").toIntOrNull() ?: -1
                else -> -1
            }
            if (index in bindings.indices && bindings[index] == null) bindings[index] = view
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) collect(view.getChildAt(i), bindings)
            }
        }
    }
}
