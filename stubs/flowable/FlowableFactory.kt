// Stand-in for the factory of media.MediaFlowable.
package flowable

import io.reactivex.rxjava3.core.Flowable
import media.MediaFlowable
import repository.RepoFlowable

object FlowableFactory {
    @JvmStatic
    fun create(source: RepoFlowable): MediaFlowable =
        MediaFlowable(Flowable.defer { Flowable.fromIterable(source.repository.items()) })
}
