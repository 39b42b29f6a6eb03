// Stand-in for the Play billing client's product details and flow parameters (the app names them
// under the package "billing").
package billing

import org.json.JSONObject

class ProductDetails(jsonText: String) {
    val json = JSONObject(jsonText)
    val subscriptionOffers: List<SubscriptionOffer>?
        get() = json.optJSONArray("subscriptionOfferDetails")?.let { a ->
            (0 until a.length()).map { SubscriptionOffer(a.getJSONObject(it)) }
        }

    fun oneTimeOfferDetails(): OneTimeOffer? = json.optJSONObject("oneTimePurchaseOfferDetails")?.let { OneTimeOffer(it) }

    class OneTimeOffer(private val json: JSONObject) {
        val offerToken: String? get() = json.optString("offerIdToken").takeIf { it.isNotEmpty() }
    }
}

class SubscriptionOffer(private val json: JSONObject) {
    val offerToken: String get() = json.optString("offerIdToken")
}

class ProductDetailsParams(builder: Builder) {
    /**
     * The offer token in e is not kept, while Play Billing's ProductDetailsParams carries it into
     * the flow.
     */
    val productDetails: ProductDetails = builder.c!!

    /** c = product details, e = offer token. */
    class Builder {
        @JvmField
        var c: ProductDetails? = null
        @JvmField
        var e: String? = null
    }
}

class BillingFlowParams {
    var hasPackageName = false
    var accountId: String? = null
    var updateParams: Any? = null
    var skuList: List<Any> = ArrayList()
    var productParams: List<ProductDetailsParams?> = ArrayList()
}
