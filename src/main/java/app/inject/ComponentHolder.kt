/*
 * Providers that return an instance built elsewhere; get never creates anything and returns the
 * same object on every call.
 */
package app.inject

/** Holds one ready instance (the application, a module) and hands it out. */
class ComponentHolder(private val instance: Any) : ValueProvider<Any> {
    override fun get(): Any = instance
}

/** The same holder, under the name ComponentProvider's site-registry constructor uses. */
typealias InstanceHolder = ComponentHolder
