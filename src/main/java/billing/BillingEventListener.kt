/*
 * Routes IAP connector callbacks into BillingManager's state and listeners. A connection result
 * updates isConnected and fires the one-shot setupCallback. Price updates fill products and then
 * notify productListener. Purchases and restores add to purchased, but only new purchases and
 * failures are reported to purchaseListener.
 */
package billing

import com.limurse.iap.BillingClientConnectionListener
import com.limurse.iap.DataWrappers
import com.limurse.iap.PurchaseServiceListener
import com.limurse.iap.SubscriptionServiceListener

/**
 * Hears the IAP connector for [manager]: the connection (then the setup callback runs once), the
 * product prices, bought and restored products, and failed purchases.
 */
class BillingEventListener(private val manager: BillingManager) :
    PurchaseServiceListener, SubscriptionServiceListener, BillingClientConnectionListener {

    override fun onConnected(status: Boolean, billingResponseCode: Int) {
        manager.isConnected = status
        // The callback is cleared before it runs, so a second connection report finds null and the
        // callback fires only once.
        val callback = manager.setupCallback
        manager.setupCallback = null
        callback?.invoke()
    }

    override fun onPricesUpdated(iapKeyPrices: Map<String, List<DataWrappers.ProductDetails>>) {
        for ((id, details) in iapKeyPrices) {
            // Replaces any entry for the id, and an empty details list gives a null price.
            manager.products[id] = BillingManager.Product(id, details.firstOrNull()?.price)
        }
        manager.productListener?.invoke()
    }

    override fun onPurchaseFailed(purchaseInfo: DataWrappers.PurchaseInfo?, billingResponseCode: Int?) {
        // E.g. code 7 gives "Billing error 7"; a null code leaves only the prefix.
        manager.purchaseListener?.onResult(false, "Billing error " + (billingResponseCode ?: ""))
    }

    override fun onProductPurchased(purchaseInfo: DataWrappers.PurchaseInfo) = bought(purchaseInfo)

    override fun onSubscriptionPurchased(purchaseInfo: DataWrappers.PurchaseInfo) = bought(purchaseInfo)

    override fun onProductRestored(purchaseInfo: DataWrappers.PurchaseInfo) = restored(purchaseInfo)

    override fun onSubscriptionRestored(purchaseInfo: DataWrappers.PurchaseInfo) = restored(purchaseInfo)

    private fun bought(info: DataWrappers.PurchaseInfo) {
        // Pending or any other state adds nothing and reports nothing.
        if (info.purchaseState != PURCHASED) return
        manager.purchased.add(info.sku)
        manager.purchaseListener?.onResult(true, null)
    }

    /**
     * A restore unlocks the product without calling purchaseListener.
     */
    private fun restored(info: DataWrappers.PurchaseInfo) {
        if (info.purchaseState != PURCHASED) return
        manager.purchased.add(info.sku)
    }

    private companion object {
        /** Purchase.PurchaseState.PURCHASED: pending purchases unlock nothing. */
        const val PURCHASED = 1
    }
}
