/*
 * A memoizing Lazy over a javax Provider.
 */
package app.inject.lazy

import dagger.Lazy
import javax.inject.Provider

/** A [Lazy] that asks its provider once, on the first [get], and keeps the value. */
class LazyValue<T>(provider: Provider<T>) : Lazy<T> {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls still ask the provider only
     * once.
     */
    private val value by lazy { provider.get() }

    override fun get(): T = value
}
