/*
 * Supplies SelectorData to the dependency graph; each get makes a new one.
 */
package app.selector

import app.inject.ValueProvider
import app.selector.data.SelectorData

/** Provides where the app config is read from, for SelectorConfig. */
class SelectorDataProvider : ValueProvider<SelectorData> {
    override fun get(): SelectorData = SelectorData()
}
