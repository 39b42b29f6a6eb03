/*
 * Every dialog first checks that an Activity context is still alive. showDialog builds through
 * AlertBuilder, and the input dialog is built on top of it. showMessageDialog builds its own
 * layout with the platform AlertDialog.Builder and records the result in dialog, which its dismiss
 * listener clears. The show overloads only forward.
 */
package dialog

import alert.AlertBuilder
import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable

/** The app's dialogs: alerts, a text input, and the message dialog with an animation. */
object DialogUtils {

    /** The message dialog shown last (see [showMessageDialog]); null once it is closed. */
    @JvmStatic
    var dialog: AlertDialog? = null

    /** Shows an alert that [setup] fills, in the style [themeRes] when given. */
    @JvmStatic
    fun showDialog(context: Context, themeRes: Int?, setup: (AlertBuilder) -> Any?): AlertDialog? {
        // A finishing or destroyed Activity gets null and no dialog, since a window cannot be
        // shown for it.
        if (context is Activity && (context.isFinishing || context.isDestroyed)) return null
        val builder = AlertBuilder(context, themeRes ?: 0)
        // setup runs before build, so its settings are in the dialog; whatever it returns is
        // ignored.
        setup(builder)
        return builder.build().also { it.show() }
    }

    /** Same as [showDialog]. */
    @JvmStatic
    fun show(context: Context, themeRes: Int?, setup: (AlertBuilder) -> Any?): AlertDialog? =
        showDialog(context, themeRes, setup)

    /** Same as [showInputDialog]. */
    @JvmStatic
    fun show(
        context: Context?, titleRes: Int, hintRes: Int, positiveRes: Int, inputType: Int, text: String?,
        onInput: (String) -> Any?
    ): AlertDialog? = showInputDialog(context, titleRes, hintRes, positiveRes, inputType, text, onInput)

    /**
     * Asks for a text: [text] is filled in, [inputType] is the field's input type. The positive
     * button hands the entered text to [onInput].
     */
    @JvmStatic
    fun showInputDialog(
        context: Context?,
        titleRes: Int,
        hintRes: Int,
        positiveRes: Int,
        inputType: Int,
        text: String?,
        onInput: (String) -> Any?
    ): AlertDialog? {
        if (context == null) return null
        val input = EditText(context).apply {
            // this. targets the EditText, because inside apply the bare names inputType and text
            // refer to the parameters.
            this.inputType = inputType
            setHint(hintRes)
            setText(text)
            // Puts the cursor at the end of the filled text: for clip.mp4 the selection is 8, and
            // a null text leaves the box empty with the cursor at 0.
            setSelection(this.text.length)
        }
        return showDialog(context, null) { builder ->
            builder.titleRes = titleRes
            builder.customView = input
            // The text is read when the button is pressed, not when the dialog opens.
            builder.setPositiveButton(positiveRes) { onInput(input.text.toString()) }
            builder.setNegativeButton(android.R.string.cancel)
        }
    }

    /**
     * Shows [message] under the animation [animationRes] (looped when [loop]) with one button
     * [buttonText]: the button closes the dialog and runs [onButton]. [dismissible] lets back and
     * outside taps close it too.
     */
    @JvmStatic
    fun showMessageDialog(
        context: Context,
        animationRes: Int,
        message: CharSequence?,
        loop: Boolean,
        buttonText: CharSequence?,
        dismissible: Boolean,
        onButton: (() -> Any?)?
    ): AlertDialog? {
        if (context is Activity && (context.isFinishing || context.isDestroyed)) return null
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // 24 dp in pixels: at density 2.0 this is 48. The bottom gets no padding.
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, 0)
            addView(LottieAnimationView(context).apply {
                setAnimation(animationRes)
                repeatCount = if (loop) LottieDrawable.INFINITE else 0
                playAnimation()
            }, LinearLayout.LayoutParams((120 * resources.displayMetrics.density).toInt(), (120 * resources.displayMetrics.density).toInt()))
            addView(TextView(context).apply {
                text = message
                gravity = Gravity.CENTER
            })
        }
        // With dismissible false, back and outside taps do not close the dialog.
        val builder = AlertDialog.Builder(context).setView(content).setCancelable(dismissible)
        // There is no button when buttonText is null. The platform closes the dialog after a
        // button press, so onButton does not need to dismiss it.
        if (buttonText != null) builder.setPositiveButton(buttonText) { _, _ -> onButton?.invoke() }
        val shown = builder.create()
        // Cleared only if the field still holds this dialog, so closing an older dialog leaves a
        // newer one recorded.
        shown.setOnDismissListener { if (dialog === shown) dialog = null }
        // Recorded before show; a dialog already in the field is replaced, not closed.
        dialog = shown
        shown.show()
        return shown
    }
}
