/*
 * Lines are appended to contentContainer in call order, and contentView wraps them below a fixed
 * title row. show or showInDialog then puts contentView into a dialog and keeps that dialog so
 * dismiss, item taps and button taps can close it. The close button, corner background, cancel
 * flags and draggable flag are read only inside show, so they must be set before it. Radio
 * exclusivity is kept by hand in radioGroups, because every radio sits directly in the one flat
 * container.
 */
package com.code.app.sheetview

import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Html
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton

/**
 * A bottom sheet built line by line: a title with a close button, then headings, texts, images,
 * items, radio groups and buttons. A tap on an item or a button closes the sheet and then runs its
 * action; a radio choice goes to [onOptionSelected] (the radio button, its group name), and the
 * radio's id is its title's string id.
 */
class SheetView(val context: Context) {
    val inflater: LayoutInflater = LayoutInflater.from(context)

    /** The title row: the title, then [actionContainer] (the close button unless hidden). */
    val titleView = TextView(context).apply {
        // Passing the current typeface keeps its family and only adds bold.
        setTypeface(typeface, Typeface.BOLD)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        // Stays hidden until setTitle gets non-empty text.
        visibility = View.GONE
    }
    /**
     * Empty until show adds the close button to it.
     */
    val actionContainer = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    val contentContainer = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    /** The whole sheet. */
    val contentView = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val pad = dp(16f)
        // No bottom padding here; setSpacing supplies space at the bottom through
        // contentContainer.
        setPadding(pad, pad, pad, 0)
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Width 0 with weight 1 lets the title take all width left after actionContainer,
            // which pushes the close button to the right end.
            addView(titleView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(actionContainer)
        })
        // Only the lines scroll; the title row stays in place.
        addView(NestedScrollView(context).apply { addView(contentContainer) })
    }

    var showCloseButton = true
    var isCancelable = true

    /** The short form some callers use; same as [isCancelable]. */
    @set:JvmName("setCancelableShort")
    var cancelable: Boolean by this::isCancelable
    var cancelOnTouchOutside = true
    var isDraggable = true

    /** Gets (the radio button, its group name) when a radio is chosen. */
    var onOptionSelected: ((Any?, Any?) -> Any?)? = null

    /**
     * The dialog from the last show or showInDialog; null before either, so dismiss then does
     * nothing.
     */
    private var dialog: DialogInterface? = null
    /**
     * Kept in pixels; 0 means show draws no background.
     */
    private var cornerRadius = 0f
    /**
     * Group name to its radios, in the order they were added.
     */
    private val radioGroups = HashMap<String, MutableList<RadioButton>>()

    fun setTitle(titleRes: Int) = setTitle(context.getText(titleRes))

    fun setTitle(title: CharSequence?, isHtml: Boolean = false) {
        // Flag 0 is the legacy HTML mode; a null title stays null and hides the row.
        titleView.text = if (isHtml && title != null) Html.fromHtml(title.toString(), 0) else title
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setMessage(message: CharSequence?, isHtml: Boolean = false) {
        // Each call appends another line rather than replacing an earlier message.
        contentContainer.addView(text(if (isHtml && message != null) Html.fromHtml(message.toString(), 0) else message))
    }

    fun addHeading(textRes: Int) {
        contentContainer.addView(text(context.getText(textRes)).apply { setTypeface(typeface, Typeface.BOLD) })
    }

    fun addText(textRes: Int, onClick: ((View) -> Any?)? = null) {
        contentContainer.addView(text(context.getText(textRes)).apply {
            // A listener is set only when an action is given, so plain texts stay unclickable.
            if (onClick != null) setOnClickListener { onClick(it) }
        })
    }

    fun addImage(imageRes: Int) {
        contentContainer.addView(ImageView(context).apply { setImageResource(imageRes) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun addSpace(heightDp: Float) {
        contentContainer.addView(View(context), LinearLayout.LayoutParams(1, dp(heightDp)))
    }

    /** Space below the last line. */
    fun setSpacing(heightDp: Float) {
        // Replaces all padding of the container, so only the bottom keeps a value.
        contentContainer.setPadding(0, 0, 0, dp(heightDp))
    }

    fun setCornerRadius(radiusDp: Float) {
        // Converted once here, e.g. 16dp at density 2.0 becomes 32f.
        cornerRadius = dp(radiusDp).toFloat()
    }

    fun addItem(titleRes: Int, iconRes: Int? = null, onClick: ((View) -> Any?)? = null) =
        addItem(context.getText(titleRes), iconRes, onClick)

    /** The name some callers use; same as [addItem]. */
    fun addOption(titleRes: Int, iconRes: Int? = null, onClick: ((View) -> Any?)? = null) = addItem(titleRes, iconRes, onClick)

    fun addItem(title: CharSequence, iconRes: Int? = null, onClick: ((View) -> Any?)? = null) {
        contentContainer.addView(text(title).apply {
            if (iconRes != null) {
                // A start-side drawable, so it moves to the right in right-to-left layouts.
                setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
                compoundDrawablePadding = dp(16f)
            }
            minHeight = dp(48f)
            gravity = Gravity.CENTER_VERTICAL
            // The sheet is dismissed before the action runs.
            setOnClickListener { dismiss(); onClick?.invoke(it) }
        })
    }

    fun addRadio(titleRes: Int, checked: Boolean, group: String) {
        val radio = RadioButton(context).apply {
            // The title string id doubles as the view id, so a listener can tell which choice was
            // made by id.
            id = titleRes
            text = context.getText(titleRes)
            isChecked = checked
        }
        radioGroups.getOrPut(group) { ArrayList() }.add(radio)
        radio.setOnClickListener {
            // Unchecks every other radio of the same group by identity, e.g. in a group of A, B, C
            // a tap on B leaves only B checked.
            radioGroups[group]?.forEach { other -> other.isChecked = other === radio }
            // Runs after the group is updated, so the listener sees the new checked state.
            onOptionSelected?.invoke(radio, group)
        }
        contentContainer.addView(radio)
    }

    fun addButton(textRes: Int, iconRes: Int? = null, onClick: View.OnClickListener? = null) {
        contentContainer.addView(MaterialButton(context).apply {
            setText(textRes)
            if (iconRes != null) setIconResource(iconRes)
            setOnClickListener { dismiss(); onClick?.onClick(it) }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** Shows the sheet as a bottom sheet; [onDismiss] runs when it closes. */
    fun show(onDismiss: DialogInterface.OnDismissListener? = null) {
        // Adds the button on every call of show, and only when showCloseButton is true at that
        // moment.
        addCloseButton()
        if (cornerRadius > 0f) {
            contentView.background = GradientDrawable().apply {
                setColor(resolveColor(com.google.android.material.R.attr.colorSurface))
                // Four x and y pairs, for top-left, top-right, bottom-right and bottom-left, so
                // only the top corners are rounded.
                cornerRadii = floatArrayOf(cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0f, 0f, 0f, 0f)
            }
        }
        val sheet = BottomSheetDialog(context)
        sheet.setContentView(contentView)
        // Later changes to these flags do not reach a sheet that is already showing.
        sheet.setCancelable(isCancelable)
        sheet.setCanceledOnTouchOutside(cancelOnTouchOutside)
        sheet.behavior.isDraggable = isDraggable
        sheet.setOnDismissListener(onDismiss)
        dialog = sheet
        sheet.show()
    }

    /** Shows the lines in a plain dialog instead, with a button (text, action) that closes it. */
    fun showInDialog(negative: Pair<CharSequence, DialogInterface.OnClickListener?>?) {
        // This path adds no close button, no rounded background and ignores cancelOnTouchOutside
        // and isDraggable.
        val builder = AlertDialog.Builder(context).setView(contentView).setCancelable(isCancelable)
        if (negative != null) builder.setNegativeButton(negative.first, negative.second)
        // Kept so that item and button taps inside the dialog close it through dismiss.
        dialog = builder.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    private fun addCloseButton() {
        if (!showCloseButton) return
        actionContainer.addView(ImageButton(context).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            background = null
            // Gives the icon-only button a spoken label.
            contentDescription = context.getText(android.R.string.cancel)
            setOnClickListener { dismiss() }
        })
    }

    private fun text(value: CharSequence?) = TextView(context).apply {
        text = value
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        setPadding(0, dp(6f), 0, dp(6f))
    }

    private fun resolveColor(attr: Int): Int {
        val value = TypedValue()
        // With references resolved, data holds the final colour value of colorSurface in this
        // theme.
        context.theme.resolveAttribute(attr, value, true)
        return value.data
    }

    private fun dp(value: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics).toInt()
}
