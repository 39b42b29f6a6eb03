// Stand-in for the ad library's callback that drops a native-ad container from its manager.
package callbacks

import nativedisplay.NativeAdDisplay

class RemoveListener(val display: NativeAdDisplay) {
    override fun equals(other: Any?): Boolean = other is RemoveListener && other.display === display
    override fun hashCode(): Int = System.identityHashCode(display)
}
