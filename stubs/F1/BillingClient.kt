// Stand-in for the Play billing client's BillingClient, under the obfuscated names the app uses:
// a_2 = BillingClient.Builder, b_2 = BillingClientImpl (A_2 its alternative-billing variant),
// e(listener) = startConnection. It connects at once and answers unpaid: no product is offered
// and nothing is owned, unless a test's own call to addTestPurchase sets a purchase.
package F1

import android.app.Activity
import android.content.Context
import billing.BillingFlowParams
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener

class a_2(context: Context?) {
    /** The pending-purchases settings. */
    @JvmField
    var a: Any? = null
    /** The purchases-updated listener. */
    @JvmField
    var b: Any? = null
    private var alternativeBilling = false

    /** Whether alternative billing (user choice) is on. */
    fun a(): Boolean = alternativeBilling
}

open class b_2(pendingParams: Any?, context: Context, private val listener: PurchasesUpdatedListener?, builder: a_2) {
    constructor(pendingParams: Any?, context: Context, builder: a_2) : this(pendingParams, context, null, builder)

    /**
     * startConnection: there is no Play service to wait for, so setup succeeds; the answer is
     * posted, as the real service answers later, so the caller attaches its listeners first.
     */
    fun e(listener: BillingClientStateListener) {
        android.os.Handler(android.os.Looper.getMainLooper()).post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    /**
     * Does nothing, whereas the Play BillingClient's endConnection closes its service connection
     * and leaves the client not ready.
     */
    fun endConnection() {}

    /** No product exists here, so a flow cannot start. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = BillingResult(BillingResponseCode.ITEM_UNAVAILABLE)
        listener?.onPurchasesUpdated(result, null)
        return result
    }

    /** The owned purchases of [productType] ("inapp" or "subs"): only those a test added. */
    fun queryPurchasesAsync(productType: String, listener: PurchasesResponseListener) {
        val owned = synchronized(testPurchases) { testPurchases.filter { it.first == productType }.map { it.second } }
        // The real client answers on the main thread.
        android.os.Handler(android.os.Looper.getMainLooper()).post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned) }
    }

    companion object {
        private val testPurchases = ArrayList<Pair<String, Purchase>>()

        /** For tests only: makes [purchase] owned under [productType]. */
        fun addTestPurchase(productType: String, purchase: Purchase) {
            synchronized(testPurchases) { testPurchases.add(productType to purchase) }
        }

        fun clearTestPurchases() = synchronized(testPurchases) { testPurchases.clear() }
    }
}

class A_2 : b_2 {
    constructor(pendingParams: Any?, context: Context, listener: PurchasesUpdatedListener?, builder: a_2) : super(pendingParams, context, listener, builder)
    constructor(pendingParams: Any?, context: Context, builder: a_2) : super(pendingParams, context, builder)
}

/** PendingPurchasesParams (obfuscated g): pending one-time purchases are supported. */
class g_2
