/*
 * Only clears the shared pending flag, which every holder of the same AtomicBoolean sees at once.
 */
package actions

import android.app.Activity
import java.util.concurrent.atomic.AtomicBoolean

/** Cancel button of the rewarded-ad loading dialog: the ad, once loaded, is no longer shown. */
class LoadingCancelAction(
    private val kind: Int,
    private val pending: AtomicBoolean,
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        pending.set(false)
    }
}
