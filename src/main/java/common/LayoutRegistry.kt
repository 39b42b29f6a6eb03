/*
 * put is addItemType under a shorter name, mapping a row type to its layout.
 */
package common

import recycler.MultiTypeDelegate

/** Row types and their layouts, filled with [put]. */
abstract class LayoutRegistry : MultiTypeDelegate() {
    fun put(type: Int, layoutRes: Int) = addItemType(type, layoutRes)
}
