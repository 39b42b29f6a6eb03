// Stand-in for ads-adservices-java's CoroutineAdapter completion handler (obfuscated a), not
// served: settles the future's completer however the deferred finished.
package androidx.privacysandbox.ads.adservices.java.internal

import androidx.concurrent.futures.CallbackToFutureAdapter
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import java.util.concurrent.CancellationException

class a_2(private val completer: CallbackToFutureAdapter.Completer<Any?>, private val deferred: Deferred<*>) : (Throwable?) -> Unit {
    @OptIn(ExperimentalCoroutinesApi::class)
    override fun invoke(cause: Throwable?) {
        when {
            cause == null -> completer.set(deferred.getCompleted())
            cause is CancellationException -> completer.setCancelled()
            else -> completer.setException(cause)
        }
    }
}
