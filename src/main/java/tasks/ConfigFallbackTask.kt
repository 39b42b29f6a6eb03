/*
 * Runnable that passes SelectorConfig.appConfig and null to the optional callback; with no
 * callback, running it does nothing.
 */
package tasks

import app.premium.SelectorConfig
import callbacks.BiCallback

/** When a config load gave none, hands [callback] the current config (the defaults). */
class ConfigFallbackTask(val config: SelectorConfig, val callback: BiCallback?, val kind: Int) : Runnable {
    override fun run() {
        callback?.invoke(SelectorConfig.appConfig, null)
    }
}
