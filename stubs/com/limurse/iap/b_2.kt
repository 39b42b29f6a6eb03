// Stand-in for Google-IAP's billing-client state listener (obfuscated b): hands the setup result
// to its BillingService.
package com.limurse.iap

import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

class b_2(private val service: f_2, kind: Int) : BillingClientStateListener {
    override fun onBillingSetupFinished(result: BillingResult) = service.onConnected(result)
}
