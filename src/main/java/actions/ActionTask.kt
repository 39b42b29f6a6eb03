/*
 * Fetches the remote settings and reruns setUp on config.dispatcher, but only when activation
 * reports true.
 */
package actions

import app.premium.SelectorConfig

/**
 * A follow-up of a config load, by [kind]. 5: have the remote config fetched and, when that
 * activates a newer config, read it again.
 */
class ActionTask(val config: SelectorConfig, val kind: Int) : Runnable {
    override fun run() {
        config.data.remoteSettings.fetchAndActivate().addOnSuccessListener(config.dispatcher) { activated ->
            if (activated == true) config.setUp()
        }
    }
}
