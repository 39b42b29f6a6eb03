// Stand-in for the Play billing client's product details and flow parameters (the app names them
// under the package "billing").
package billing

import org.json.JSONObject

class ProductDetails(jsonText: String) {
    val json = JSONObject(jsonText)
    val productId: String get() = json.optString("productId")
    val title: String get() = json.optString("title")
    val name: String get() = json.optString("name")
    val description: String get() = json.optString("description")
    val subscriptionOffers: List<SubscriptionOffer>?
        get() = json.optJSONArray("subscriptionOfferDetails")?.let { a ->
            (0 until a.length()).map { SubscriptionOffer(a.getJSONObject(it)) }
        }

    fun oneTimeOfferDetails(): OneTimeOffer? = json.optJSONObject("oneTimePurchaseOfferDetails")?.let { OneTimeOffer(it) }

    class OneTimeOffer(private val json: JSONObject) {
        val offerToken: String? get() = json.optString("offerIdToken").takeIf { it.isNotEmpty() }
        val formattedPrice: String get() = json.optString("formattedPrice")
        val priceAmountMicros: Long get() = json.optLong("priceAmountMicros")
        val priceCurrencyCode: String get() = json.optString("priceCurrencyCode")
    }
}

class SubscriptionOffer(private val json: JSONObject) {
    val offerToken: String get() = json.optString("offerIdToken")
    val basePlanId: String get() = json.optString("basePlanId")
}

class ProductDetailsParams(builder: Builder) {
    val productDetails: ProductDetails = builder.c!!
    val offerToken: String? = builder.e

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
