// Stand-in for the Play billing client (com.android.billingclient:billing, not served here):
// results, purchases and listeners. Nothing is ever bought unless a test adds a purchase.
package com.android.billingclient.api

import android.app.Activity
import android.os.ResultReceiver
import org.json.JSONObject

class BillingResult(val responseCode: Int, val debugMessage: String = "")

object BillingResponseCode {
    const val OK = 0
    const val USER_CANCELED = 1
    const val SERVICE_UNAVAILABLE = 2
    const val BILLING_UNAVAILABLE = 3
    const val ITEM_UNAVAILABLE = 4
    const val ERROR = 6
    const val ITEM_ALREADY_OWNED = 7
}

/** One purchase, from its JSON (productId / productIds, purchaseToken, purchaseState, acknowledged). */
class Purchase(val originalJson: String, val signature: String = "") {
    private val json = JSONObject(originalJson)
    val products: List<String>
        get() = json.optJSONArray("productIds")?.let { a -> (0 until a.length()).map { a.getString(it) } }
            ?: listOfNotNull(json.optString("productId").takeIf { it.isNotEmpty() })
    val purchaseToken: String get() = json.optString("purchaseToken", json.optString("token"))
    val orderId: String? get() = json.optString("orderId").takeIf { it.isNotEmpty() }
    val purchaseTime: Long get() = json.optLong("purchaseTime")
    /** 1 purchased, 2 pending. */
    val purchaseState: Int get() = if (json.optInt("purchaseState", 1) == 4) 2 else 1
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged", true)
    val isAutoRenewing: Boolean get() = json.optBoolean("autoRenewing")
}

fun interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected() {}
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
