// Stand-in for Google-IAP's BillingService (obfuscated f): j = licence key, e = context,
// i = billing client; d, a_4, b, c = purchase, subscription, connection and price listeners.
package com.limurse.iap

import android.content.Context
import com.android.billingclient.api.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

class f_2(context: Context?, nonConsumableKeys: List<String>, consumableKeys: List<String>) : PurchasesUpdatedListener {
    @JvmField
    var j: String? = null
    @JvmField
    var e: Context? = context
    lateinit var i: F1.b_2
    @JvmField
    val d: MutableList<PurchaseServiceListener> = ArrayList()
    @JvmField
    val a_4: MutableList<SubscriptionServiceListener> = ArrayList()
    @JvmField
    val b: MutableList<BillingClientConnectionListener> = ArrayList()
    @JvmField
    val c: MutableList<BillingServiceListener> = ArrayList()

    /** Connection result of the client: tell the listeners, then restore owned purchases. */
    fun onConnected(result: BillingResult) {
        val ok = result.responseCode == BillingResponseCode.OK
        b.toList().forEach { it.onConnected(ok, result.responseCode) }
        if (ok) restore()
    }

    /** Queries owned in-app products and subscriptions, reports each as restored, then runs [done]. */
    fun restore(done: () -> Unit = {}) {
        if (!::i.isInitialized) return done()
        val client = i
        client.queryPurchasesAsync("inapp") { _, purchases ->
            purchases.forEach { p -> info(p).forEach { info -> d.toList().forEach { it.onProductRestored(info) } } }
        }
        // The client answers in order, so the subscriptions come last.
        client.queryPurchasesAsync("subs") { _, purchases ->
            purchases.forEach { p -> info(p).forEach { info -> a_4.toList().forEach { it.onSubscriptionRestored(info) } } }
            done()
        }
    }

    /** Whether the store lists [productId]; the stand-in lists no product. */
    fun d(productId: String): Boolean = false

    /** Starts buying [productId] of [type] ("inapp" or "subs"); the client answers unavailable. */
    fun e(activity: android.app.Activity, productId: String, type: String) {
        i.launchBillingFlow(activity, billing.BillingFlowParams())
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        if (result.responseCode == BillingResponseCode.OK && purchases != null) {
            purchases.forEach { p -> info(p).forEach { info -> d.toList().forEach { it.onProductPurchased(info) } } }
        } else {
            (d + a_4 + c).toSet().forEach { it.onPurchaseFailed(null, result.responseCode) }
        }
    }

    private fun info(p: Purchase) = p.products.map {
        DataWrappers.PurchaseInfo(it, p.purchaseState)
    }
}
