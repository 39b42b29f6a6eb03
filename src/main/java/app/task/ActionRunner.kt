/*
 * One class serves several callback shapes and can be used both as a no-argument and a
 * one-argument function.
 */
package app.task

import alert.AlertBuilder
import billing.BillingManager
import com.code.app.R

/**
 * Small callbacks chosen by [kind]: 1 billing setup finished ([first] the BillingManager, then
 * [second] runs), 2 fills the reward intro dialog whose button runs [first], 13 a rewarded ad
 * became ready (the callback [first] gets true).
 */
class ActionRunner(val kind: Int, val first: Any?, val second: Any?) : () -> Any?, (Any?) -> Any? {

    /**
     * A shorthand with second null, for kinds that need only one callback.
     */
    constructor(kind: Int, callback: () -> Any?) : this(kind, callback, null)

    override fun invoke(): Any? {
        // Every kind other than 1, 13 included, calls first with true.
        when (kind) {
            1 -> {
                (first as BillingManager).finishSetup()
                (second as () -> Any?).invoke()
            }
            else -> (first as (Any?) -> Any?).invoke(true)
        }
        return Unit
    }

    override fun invoke(arg: Any?): Any? {
        // For kinds other than 2 the argument is ignored and the no-argument form runs.
        if (kind != 2) return invoke()
        val callback = first as () -> Any?
        val builder = arg as AlertBuilder
        builder.titleRes = R.string.reward_intro_title
        builder.messageRes = R.string.reward_intro_message
        // Only the watch button runs the callback; the close button has no action attached.
        builder.setPositiveButton(R.string.reward_intro_watch) { callback() }
        builder.setNegativeButton(R.string.action_close)
        return Unit
    }
}
