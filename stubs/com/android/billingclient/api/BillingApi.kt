// Stand-in for the Play billing client (com.android.billingclient:billing, not served here):
// results, purchases and listeners. Nothing is ever bought unless a test adds a purchase.
package com.android.billingclient.api

import android.app.Activity
import android.os.ResultReceiver
import org.json.JSONObject

class BillingResult(val responseCode: Int)

object BillingResponseCode {
    const val OK = 0
    const val ITEM_UNAVAILABLE = 4
}

/** One purchase, from its JSON (productId / productIds, purchaseState). */
class Purchase(originalJson: String) {
    private val json = JSONObject(originalJson)
    val products: List<String>
        get() = json.optJSONArray("productIds")?.let { a -> (0 until a.length()).map { a.getString(it) } }
            ?: listOfNotNull(json.optString("productId").takeIf { it.isNotEmpty() })
    /** 1 purchased, 2 pending. */
    val purchaseState: Int get() = if (json.optInt("purchaseState", 1) == 4) 2 else 1
}

fun interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

/** The Play activity that shows billing dialogs; [G] is the receiver of its result. */
open class ProxyBillingActivityV2 : Activity() {
    @JvmField
    var G: ResultReceiver? = null
}
