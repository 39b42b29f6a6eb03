package app.chip;

import R.h_2;

import app.chip.f_2;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;

/**
 * Exposes the chip and its close icon to accessibility services as two virtual nodes.
 */
public final class ChipAccessibilityHelper extends W.b_2 {
    public final Chip chip;

    public ChipAccessibilityHelper(Chip chip, Chip view) {
        super(view);
        this.chip = chip;
    }

    // Virtual view 0 is the chip itself, virtual view 1 its close icon.
    @Override
    public final void l(ArrayList list) {
        list.add(0);
        Rect rect = Chip.U;
        Chip chip = this.chip;
        // Node 1 is listed only when all three checks pass. Otherwise only node 0 is reported.
        if (chip.c()) {
            f_2 drawable = chip.c;
            if ((drawable != null && drawable.n0) && chip.F != null) {
                list.add(1);
            }
        }
    }

    @Override
    public final void o(int virtualViewId, h_2 node) {
        AccessibilityNodeInfo accessibilityNodeInfo = node.a;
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
                // Null or empty chip text becomes an empty string, so the format argument is never
                // null.
                if (!TextUtils.isEmpty(text2)) {
                    text = text2;
                }
                objArr[0] = text;
                // trim drops whitespace left around the argument when the chip text is empty.
                accessibilityNodeInfo.setContentDescription(context.getString(2131952210, objArr).trim());
            }
            Rect bounds = Chip.a(chip);
            accessibilityNodeInfo.setBoundsInParent(bounds);
            node.b(R.d_2.g);
            // The close icon is reported enabled only while the chip itself is.
            accessibilityNodeInfo.setEnabled(chip.isEnabled());
            return;
        }
        // Every id other than 1 gets an empty description and the shared Chip.U bounds.
        accessibilityNodeInfo.setContentDescription("");
        accessibilityNodeInfo.setBoundsInParent(Chip.U);
    }
}
