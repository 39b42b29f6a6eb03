// Stand-in for the factory of the repository flowable (merged into MultiTypeHolder): emits what
// its source gives.
package app.factory

import io.reactivex.rxjava3.core.Flowable
import media.MediaFlowable

object FlowFactory {
    @JvmStatic
    fun create(source: () -> Any?): MediaFlowable = MediaFlowable(Flowable.fromCallable { source() ?: Unit })
}
