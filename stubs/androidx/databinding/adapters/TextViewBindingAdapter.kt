// Stand-in for androidx.databinding.adapters.TextViewBindingAdapter (setText only changes the text
// when it differs, so the cursor of an edit field is kept).
package androidx.databinding.adapters

import android.widget.TextView

object TextViewBindingAdapter {
    @JvmStatic
    fun setText(view: TextView, text: CharSequence?) {
        val old = view.text
        if (text === old || (text == null && old.isEmpty())) return
        // Skips span-only changes, which the library's adapter applies.
        if (text != null && text.toString() == old.toString()) return
        view.text = text
    }
}
