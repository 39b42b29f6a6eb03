/*
 * Wraps one list entry; toString returns the bare value, so joining entries gives the saved text.
 */
package com.code.app.view.main.listinput

/** One entry of a comma-separated list setting; its saved form is its [value]. */
data class ListInputItem(val value: String) {
    override fun toString(): String = value
}
