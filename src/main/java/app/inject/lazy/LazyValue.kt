package app.inject.lazy

import dagger.Lazy
import javax.inject.Provider

/** A [Lazy] that asks its provider once, on the first [get], and keeps the value. */
class LazyValue<T>(private val provider: Provider<T>) : Lazy<T> {
    @Volatile
    private var value: Any? = UNSET

    @Suppress("UNCHECKED_CAST")
    override fun get(): T {
        if (value === UNSET) {
            synchronized(this) {
                if (value === UNSET) value = provider.get()
            }
        }
        return value as T
    }

    private companion object {
        val UNSET = Any()
    }
}
