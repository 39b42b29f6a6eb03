/*
 * Holds billing state shared with BillingEventListener, which writes isConnected, products and
 * purchased and consumes setupCallback. Work that needs billing waits in pendingActions until
 * finishSetup marks setup done and runs it in queue order. Several properties are second names for
 * the same fields, so writing through either name changes the one value.
 */
package billing

import android.content.Context
import handlers.ResultHandler
import purchase.PurchaseCallback

/**
 * The app's billing state over the IAP connector: connection and setup flags, the actions waiting
 * for setup, the listeners of purchase and restore results, the bought products and the loaded
 * product prices (filled by [BillingEventListener]).
 */
class BillingManager(val context: Context) {
    var connector: com.limurse.iap.IapConnector? = null
    var isConnected = false
    var setupFinished = false
    var iabLicense: String? = null
    var productListProvider: ProductListProvider? = null

    /** Runs once the connector reports its connection (set by MainActivity.setupBilling). */
    var setupCallback: (() -> Any?)? = null

    /** Work queued until setup is finished (see isReady). */
    val pendingActions: MutableList<() -> Any?> = ArrayList()

    var purchaseListener: PurchaseCallback? = null
    var productListener: (() -> Any?)? = null
    var subscriptionListener: ResultHandler? = null

    /**
     * Product ids bought or restored; as a set, it keeps one entry however often a product is
     * reported.
     */
    val purchased: MutableSet<String> = HashSet()
    val products: MutableMap<String, Product> = HashMap()

    /** True once the billing setup has run, connected or not. */
    val isReady: Boolean get() = setupFinished

    /** Marks the setup finished and runs the queued actions. */
    fun finishSetup() {
        setupFinished = true
        // Copying first lets an action add to pendingActions while the queue runs without a
        // ConcurrentModificationException; such additions stay queued.
        val actions = ArrayList(pendingActions)
        pendingActions.clear()
        actions.forEach { it() }
    }

    /** The More tab's names: [isConnected], the [connector], [isReady] and [purchaseListener]. */
    val connected: Boolean get() = isConnected
    val resultMapper: com.limurse.iap.IapConnector? get() = connector
    val supported: Boolean get() = isReady
    var callback: PurchaseCallback?
        get() = purchaseListener
        set(value) { purchaseListener = value }

    /** The More tab's name for [subscriptionListener]. */
    var listener: ResultHandler?
        get() = subscriptionListener
        set(value) { subscriptionListener = value }

    fun isPurchased(productId: String): Boolean = purchased.contains(productId)

    fun getProduct(productId: String): Product? = products[productId]

    /** A product as the store lists it, with its formatted [price]. */
    class Product(val id: String, val price: String?)
}
