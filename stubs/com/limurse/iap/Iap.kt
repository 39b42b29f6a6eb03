// Stand-in for Google-IAP (com.limurse:Android-InApp-Billing, not served): the connector, its
// listeners and data. It runs on the billing-client stand-in, so it connects and answers unpaid.
package com.limurse.iap

interface BillingServiceListener {
    fun onPricesUpdated(iapKeyPrices: Map<String, List<DataWrappers.ProductDetails>>)
    fun onPurchaseFailed(purchaseInfo: DataWrappers.PurchaseInfo?, billingResponseCode: Int?)
}

interface PurchaseServiceListener : BillingServiceListener {
    fun onProductPurchased(purchaseInfo: DataWrappers.PurchaseInfo)
    fun onProductRestored(purchaseInfo: DataWrappers.PurchaseInfo)
}

interface SubscriptionServiceListener : BillingServiceListener {
    fun onSubscriptionPurchased(purchaseInfo: DataWrappers.PurchaseInfo)
    fun onSubscriptionRestored(purchaseInfo: DataWrappers.PurchaseInfo)
}

fun interface BillingClientConnectionListener {
    fun onConnected(status: Boolean, billingResponseCode: Int)
}

object DataWrappers {
    class PurchaseInfo(val sku: String, val purchaseState: Int)

    class ProductDetails(val price: String?)
}

/** The connector; [e] is its billing service (K() and service() hand it out). */
class IapConnector {
    @JvmField
    var e: f_2? = null

    fun K(): f_2 = e!!
    fun service(): f_2 = K()
    fun iapHelper(): f_2 = K()
}
