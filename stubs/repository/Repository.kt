// Stand-in for the repository a SourceFactory reads, and the flowable source over it.
package repository

fun interface Repository {
    fun items(): List<Any>
}

class RepoFlowable(val repository: Repository, kind: Int)
