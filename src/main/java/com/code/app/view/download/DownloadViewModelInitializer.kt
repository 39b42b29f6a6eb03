/*
 * Gives the fragment-scoped view model; repeated calls return the same instance from the
 * fragment's store, and kind is not read.
 */
package com.code.app.view.download

import androidx.lifecycle.ViewModelProvider

/** Creates (or finds) the view model of a Downloads list fragment (kind 0), scoped to the fragment. */
class DownloadViewModelInitializer(val fragment: DownloadListFragment, val kind: Int) : () -> DownloadListViewModel {
    override fun invoke(): DownloadListViewModel =
        ViewModelProvider(fragment)[DownloadListViewModel::class.java]
}
