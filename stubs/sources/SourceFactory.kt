// Stand-in for a small interface the shrinker merged into AppMediator: makes a flowable of a repository.
package sources

import media.MediaFlowable

interface SourceFactory {
    fun createFlowable(arg: Any): MediaFlowable
}
