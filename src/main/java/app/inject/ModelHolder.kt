/*
 * Wraps an untyped provider as a typed, lazily evaluated Dagger Lazy; the type cast is unchecked.
 */
package app.inject

import app.inject.lazy.LazyValue
import dagger.Lazy
import javax.inject.Provider

object ModelHolder {
    /** The provider's value as a [Lazy]: built on the first get() and kept. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> lazy(provider: Provider<*>): Lazy<T> = LazyValue(provider as Provider<T>)
}
