/*
 * Each constructor picks the views to keep and drops the rest, so code that reads e or F_3 must
 * know which screen built the binding.
 */
package databinding

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * View bindings of two list screens, told apart by their constructor:
 * the More tab (root, list, fragment container, toolbar): [e] is the list and [F_3] the toolbar;
 * the list-input dialog (root, text box, add button, empty include, list): [e] is the root.
 */
class ListScreenBinding private constructor(
    @JvmField val e: View,
    @JvmField val F_3: View?,
) {
    /**
     * Set only by the list-input constructor; it stays null for the More tab.
     */
    @JvmField var input: EditText? = null

    /**
     * Keeps the list as e and the toolbar as F_3; the root and the fragment container are dropped.
     */
    constructor(root: ConstraintLayout, recyclerView: RecyclerView, fragmentContainer: FrameLayout, toolbar: Toolbar) :
        this(recyclerView, toolbar)

    constructor(root: ConstraintLayout, input: EditText, addButton: ImageButton, emptyLayout: LayoutEmptyMessageBinding, recyclerView: RecyclerView) :
        this(root, null) {
        this.input = input
    }
}
