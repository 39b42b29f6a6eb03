/*
 * Handles both the add button and the keyboard action with one add routine. It reads and trims the
 * input field, asks the validator, normalizes the text and merges it into the adapter's current
 * ListInputItem entries without duplicates. It then pushes the list back to the adapter and to
 * onChanged, and clears the field.
 */
package com.code.app.view.main.listinput

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import databinding.ListScreenBinding
import app.more.MoreMenuAdapter

/**
 * Adds the typed entry to the list editor, from the add button or the keyboard's action key:
 * the [validator] must accept the text, [normalize] turns it into the stored value (a link gives
 * its host), a new value joins the list and [onChanged] gets the whole list.
 */
class ListInputAddClickListener(
    private val normalize: (Any?) -> Any?,
    private val adapter: MoreMenuAdapter,
    private val validator: (Any?) -> Any,
    private val onChanged: (Any?) -> Any?,
    private val binding: ListScreenBinding
) : View.OnClickListener, TextView.OnEditorActionListener {

    override fun onClick(v: View?) = add()

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        add()
        // Returns true to consume the action, so the keyboard's default handling does not run as
        // well.
        return true
    }

    private fun add() {
        val input = binding.input ?: return
        val text = input.text.toString().trim()
        // Only a result exactly equal to true accepts the text; false, null or any other value
        // leaves the field as typed.
        if (validator(text) != true) return
        val value = normalize(text) as String
        val items = adapter.data.filterIsInstance<ListInputItem>().toMutableList()
        // A value already listed is not added twice. The same list is still pushed, onChanged
        // still fires and the field is cleared, so re-entering a listed value only empties the
        // field.
        if (items.none { it.value == value }) items.add(ListInputItem(value))
        adapter.setNewData(items)
        onChanged(items)
        input.setText("")
    }
}
