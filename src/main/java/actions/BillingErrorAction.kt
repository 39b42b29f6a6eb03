/*
 * Shows a toast with the error's message, or the product type when that message is null. Nothing
 * shows when service.e is null.
 */
package actions

import ui.ToastUtils

/**
 * Posted on the main thread when the store cannot sell a product of [productType]: the user sees
 * the error's message (the billing service gives the context).
 */
class BillingErrorAction(
    private val productType: String,
    private val service: com.limurse.iap.f_2,
    private val error: Exception,
    private val kind: Int
) : Runnable {
    override fun run() {
        val context = service.e ?: return
        ToastUtils.show(context, error.message ?: productType)
    }
}
