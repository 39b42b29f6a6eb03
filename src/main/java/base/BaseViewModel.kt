/*
 * The base of list view models: the adapter observes these LiveData fields and calls fetch and
 * reload.
 */
package base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * View model of a list screen. [reset] carries the whole list to show, [refreshing] the
 * pull-to-refresh state, [loadMoreComplete] and [loadMoreEnd] the paging state, and [message] a
 * text to toast. [fetch] loads the next part of the list, [reload] loads it again from the start.
 * M and F name the list's mode and filter types in the subclass's declaration, T the list's type.
 */
abstract class BaseViewModel<M, F, T> : ViewModel() {
    /**
     * Holds the whole list; each new value replaces every displayed row.
     */
    val reset = MutableLiveData<T>()
    val refreshing = MutableLiveData<Boolean>()
    val loadMoreComplete = MutableLiveData<Boolean>()
    val loadMoreEnd = MutableLiveData<Boolean>()
    val message = MutableLiveData<String?>()

    abstract fun fetch()

    abstract fun reload()
}
