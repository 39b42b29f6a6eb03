/*
 * Sorts the product ids into the one-time list and the subscription list that the billing provider
 * asks for, with PREMIUM before BASIC.
 */
package products

import billing.ProductListProvider

/** The app's products: the subscriptions are the two keys, remove-ads is the one-time one. */
class AppProductListProvider : ProductListProvider {
    override val nonConsumableKeys: List<String> = listOf(ProductIds.REMOVE_ADS)
    override val subscriptionKeys: List<String> = listOf(PRIMARY_KEY, SECONDARY_KEY)

    companion object {
        const val PRIMARY_KEY = ProductIds.PREMIUM
        const val SECONDARY_KEY = ProductIds.BASIC
    }
}
