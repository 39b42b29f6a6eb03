/*
 * Reads the saved download list string, splits it on commas, drops empty pieces and posts the
 * resulting list to the view model's reset LiveData.
 */
package com.code.app.view.main.listinput

import com.code.app.R

class ListInputLoadTask(private val viewModel: ListInputViewModel) {
    operator fun invoke() {
        val str = viewModel.prefs.getString(viewModel.context.getString(R.string.preference_download_list), null)
        val items: List<ListInputItem> = if (str != null) {
            val destination = java.util.ArrayList<ListInputItem>()
            // For example "a,,b," yields items a and b. A missing preference yields an empty list.
            for (item in str.split(",")) {
                val nonEmpty = item
                if (nonEmpty.length > 0) destination.add(ListInputItem(nonEmpty)) }
            destination }
        else { emptyList() }; val value = items.toMutableList()
        viewModel.reset.postValue(value)
    }
}
