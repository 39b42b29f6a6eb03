/*
 * Handles the purchase sheet's buttons by kind. It always closes the sheet first, then buys a
 * product, opens the subscription page or does nothing.
 */
package moremenu

import android.view.View
import app.more.ActivityActions
import com.code.app.sheetview.SheetView
import com.code.app.view.more.MoreTabFragment
import products.ProductIds

/**
 * Buttons of the purchase sheet: 0 remove ads for life, 3 premium, 4 basic buy the product;
 * 1 opens the store's subscription page; 2 only closes the sheet.
 */
class PurchaseSheetClickListener(
    val sheetView: SheetView?,
    val fragment: MoreTabFragment,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The sheet is dismissed for every kind, including 2 and any unlisted kind, which do
        // nothing else.
        sheetView?.dismiss()
        when (kind) {
            0 -> fragment.purchaseProduct(ProductIds.REMOVE_ADS)
            // A detached fragment has no activity, so no page opens. The package name is appended
            // so the page concerns this app.
            1 -> fragment.activity?.let {
                ActivityActions.openUrl(it, "https://play.google.com/store/account/subscriptions?package=" + it.packageName)
            }
            3 -> fragment.purchaseProduct(ProductIds.PREMIUM)
            4 -> fragment.purchaseProduct(ProductIds.BASIC)
        }
    }
}
