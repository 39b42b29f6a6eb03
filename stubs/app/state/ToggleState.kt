// Stand-in for the on/off state read by app.lifecycle.LifecycleToggle.
package app.state

class ToggleState(val enabled: Boolean)
