package task

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** A request that completes once, with its result. */
typealias PendingRequest = CompletableDeferred<Any?>

/** The scope a request runs in. */
typealias RequestScope = CoroutineScope
