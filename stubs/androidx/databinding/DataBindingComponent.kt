// Stand-in for the data-binding DataBindingComponent (generated per app): it hands the bindings
// the app's binding-adapter object.
package androidx.databinding

interface DataBindingComponent {
    fun getDataBindingUtils(): DataBindingUtils
}
