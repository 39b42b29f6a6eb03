/*
 * Reacts to a purchase result on the activity that started the purchase.
 */
package purchase

import android.app.Activity
import com.code.app.R
import ui.ToastUtils

/**
 * Result of a purchase started from the More tab: a bought product thanks the user and recreates
 * the screen so that the ads go; a failure shows its message.
 */
class PurchaseCallback(private val activity: Activity, private val kind: Int) {
    fun onResult(purchased: Boolean, message: String?) {
        // Does nothing once the activity is no longer alive.
        if (!ToastUtils.isAlive(activity)) return
        if (purchased) {
            ToastUtils.show(activity, R.string.purchase_thanks)
            activity.recreate()
        } else if (!message.isNullOrEmpty()) {
            ToastUtils.show(activity, message)
        }
    }
}
