// Stand-in for the flowable that SourceFactory makes: it emits the repository's items.
package media

import io.reactivex.rxjava3.core.Flowable

class MediaFlowable(flowable: Flowable<Any>)
