/*
 * getItemType returns a layout id, so the row can be inflated straight from the type. Null and
 * every non-ad item get item_file.
 */
package delegate

import base.NativeAdRow
import com.code.app.R
import recycler.MultiTypeDelegate

/**
 * Item types of a file list (kind 1): a native ad row is drawn with the native ad layout, every
 * other item with the file row. The type value is the layout id itself.
 */
class ItemTypeDelegate(val kind: Int) : MultiTypeDelegate() {
    override fun getItemType(item: Any?): Int =
        if (item is NativeAdRow) R.layout.app_native_list_item else R.layout.item_file
}
