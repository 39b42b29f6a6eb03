// Stand-in for Firebase components' Deferred.DeferredHandler and Provider (not served).
package deferral

fun interface ComponentProvider {
    fun get(): Any?
}

interface DeferredHandler {
    fun handle(provider: ComponentProvider)
}
