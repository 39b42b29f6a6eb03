// Stand-in for a small library interface merged into MultiTypeHolder: whether a feature is on.
package app.lifecycle

interface LifecycleToggle {
    fun isEnabled(): Boolean
}
