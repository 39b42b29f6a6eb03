/*
 * inflate creates the tooltip layout, casts its root, and finds the hint row and the title by id
 * in one step.
 */
package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.code.app.R

/** Views of layout/tooltip, the guide's bubble: a hint row and a title. */
class TooltipBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val hintContainer: ConstraintLayout,
    @JvmField val titleText: TextView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean): TooltipBinding {
            // The cast throws ClassCastException unless the returned view is a ConstraintLayout.
            val root = inflater.inflate(R.layout.tooltip, parent, attach) as ConstraintLayout
            return TooltipBinding(root, root.findViewById(R.id.tooltip_hint), root.findViewById(R.id.tooltip_title))
        }
    }
}
