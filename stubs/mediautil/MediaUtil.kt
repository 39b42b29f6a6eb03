// Stand-in for ExoPlayer's ListenerSet.Event, whose merged copy takes any listener.
package mediautil

interface ListenerEvent {
    fun invoke(listener: Any?)
}
