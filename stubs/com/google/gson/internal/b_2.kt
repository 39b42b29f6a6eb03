// Stand-in for a class the shrinker merged into this package (b): small Firebase callbacks.
// Kinds 23 and 24: a SuccessContinuation that drops its result (Tasks.forResult(null));
// kind 27: a transport schedule callback that ignores the outcome.
package com.google.gson.internal

import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import transport.TransportScheduleCallback

class b_2(kind: Int) : SuccessContinuation<Any?, Void?>, TransportScheduleCallback {
    override fun then(result: Any?): Task<Void?> = Tasks.forResult(null)

    override fun onSchedule(error: Exception?) {}
}
