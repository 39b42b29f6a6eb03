/*
 * Supplies the product ids, split into one-time keys and subscription keys.
 */
package billing

/** The product ids the billing connection registers, by kind. */
interface ProductListProvider {
    val nonConsumableKeys: List<String>
    val subscriptionKeys: List<String>
}
