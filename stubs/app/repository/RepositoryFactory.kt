// Stand-in for a small library interface merged into MultiTypeHolder: makes a repository flowable.
package app.repository

import media.MediaFlowable

interface RepositoryFactory {
    fun createRepository(obj: Any?): MediaFlowable
    fun onCleared()
}
