/*
 * Holds the download list for the list input screen. reload runs ListInputLoadTask in
 * viewModelScope, and saveChanged writes the items back as one comma-joined preference string.
 */
package com.code.app.view.main.listinput

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import com.code.app.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ListInputViewModel : BaseViewModel<Unit, Unit, List<ListInputItem>>() {
    /**
     * context and prefs must be assigned before reload or saveChanged is called, or the lateinit
     * access throws.
     */
    lateinit var context: Context
    lateinit var prefs: SharedPreferences

    override fun fetch() {}
    override fun reload() { loadItemList() }

    private fun loadItemList(): Job {
        return viewModelScope.launch { ListInputLoadTask(this@ListInputViewModel)() }
    }

    fun saveChanged(items: List<ListInputItem>) {
        prefs.edit().putString(context.getString(R.string.preference_download_list), items.joinToString(",")).apply()
    }
}
