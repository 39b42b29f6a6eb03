/*
 * Exposes a Chip to accessibility services as up to two virtual nodes: node 0 for the chip body
 * and node 1 for its close icon. getVisibleVirtualViews decides whether node 1 exists,
 * getVirtualViewAt maps a touch point to a node, onPopulateNodeForVirtualView fills in each node,
 * and onPerformActionForVirtualView sends clicks back to the chip. The close icon's rectangle is
 * recomputed from the drawable on each call.
 */
package app.chip;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;

import java.util.List;

public final class ChipAccessibilityHelper extends ExploreByTouchHelper {
    private static final Rect EMPTY_BOUNDS = new Rect();
    public final Chip chip;

    /**
     * The view passed to super is the host that receives accessibility events, while the separate
     * chip argument is the one queried for icons, text, bounds and clicks.
     */
    public ChipAccessibilityHelper(Chip chip, Chip view) {
        super(view);
        this.chip = chip;
    }

    // Virtual view 0 is the chip itself, virtual view 1 its close icon.
    @Override
    protected final void getVisibleVirtualViews(List<Integer> list) {
        list.add(0);
        Rect rect = EMPTY_BOUNDS;
        Chip chip = this.chip;
        // Node 1 is listed only when the chip has a visible close icon (its click listener is private
        // to Chip). Otherwise only node 0 is reported.
        if (chip.getCloseIcon() != null) {
            ChipDrawable drawable = (ChipDrawable) chip.getChipDrawable();
            if (drawable != null && drawable.isCloseIconVisible()) {
                list.add(1);
            }
        }
    }

    @Override
    protected final void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
        AccessibilityNodeInfo accessibilityNodeInfo = node.unwrap();
        CharSequence text = "";
        if (virtualViewId == 1) {
            Chip chip = this.chip;
            CharSequence closeIconContentDescription = chip.getCloseIconContentDescription();
            if (closeIconContentDescription != null) {
                accessibilityNodeInfo.setContentDescription(closeIconContentDescription);
            } else {
                CharSequence text2 = chip.getText();
                Context context = chip.getContext();
                Object[] objArr = new Object[1];
                // With no close-icon description, the resource string is formatted with the chip
                // text, or with an empty string when that text is null or empty, and the result is
                // trimmed.
                if (!TextUtils.isEmpty(text2)) {
                    text = text2;
                }
                objArr[0] = text;
                accessibilityNodeInfo.setContentDescription(context.getString(2131952210, objArr).trim());
            }
            Rect bounds = closeIconTouchBounds(chip);
            accessibilityNodeInfo.setBoundsInParent(bounds);
            node.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
            accessibilityNodeInfo.setEnabled(chip.isEnabled());
            return;
        }
        // ExploreByTouchHelper rejects a populated node that has neither text nor a content
        // description, or whose parent bounds were never set, so node 0 still gets an empty
        // description and empty bounds.
        accessibilityNodeInfo.setContentDescription("");
        accessibilityNodeInfo.setBoundsInParent(EMPTY_BOUNDS);
    }

    @Override
    protected int getVirtualViewAt(float x, float y) {
        Chip chip = this.chip;
        // Coordinates are truncated before the test, so x = 12.9 is checked as 12; any point
        // outside the close icon, and every point when there is no icon, maps to node 0.
        return chip.getCloseIcon() != null && closeIconTouchBounds(chip).contains((int) x, (int) y) ? 1 : 0;
    }

    @Override
    protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
        if (action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
            return virtualViewId == 0 ? chip.performClick() : virtualViewId == 1 && chip.performCloseIconClick();
        }
        return false;
    }

    private static Rect closeIconTouchBounds(Chip chip) {
        RectF bounds = new RectF();
        ((ChipDrawable) chip.getChipDrawable()).getCloseIconTouchBounds(bounds);
        // Each float edge is truncated toward zero, so touch bounds of (10.6, 2.2, 34.9, 30.0)
        // become Rect(10, 2, 34, 30); the cast above requires the chip's drawable to be a
        // ChipDrawable.
        return new Rect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
    }
}
