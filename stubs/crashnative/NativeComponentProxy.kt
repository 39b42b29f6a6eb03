// Stand-in for Crashlytics' CrashlyticsNativeComponentDeferredProxy (not served).
package crashnative

import java.util.concurrent.atomic.AtomicReference

class NativeComponentProxy {
    val availableComponent = AtomicReference<NativeComponentProxy?>()
}
