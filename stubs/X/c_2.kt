// Stand-in for the data-binding runtime's DataBindingUtil under its obfuscated name (c, in the
// package X): b = the default binding component.
package X

import androidx.databinding.DataBindingComponent
import androidx.databinding.DataBindingUtil

object c_2 {
    @JvmStatic
    var b: DataBindingComponent?
        get() = DataBindingUtil.defaultComponent
        set(value) { DataBindingUtil.defaultComponent = value }
}
