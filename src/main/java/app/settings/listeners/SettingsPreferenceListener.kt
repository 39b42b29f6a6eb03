/*
 * Handles clicks and value changes for settings preferences, and the kind value chooses what each
 * instance does. A change can switch night mode, apply a new locale, start a config download that
 * the preference waits on, or show a dialog when a switch turns on. A click can request storage
 * access, pick a directory, open an editor for a comma-separated list built from an inflated
 * layout, or show a numeric input dialog. Dialog results go to PreferenceValueCallback instances
 * created with the fragment and preference.
 */
package app.settings.listeners

import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import app.actions.ItemClickAction
import app.base.StorageActivity
import app.download.DownloadQueryFunction
import app.download.DownloadUiHandler
import app.more.MoreMenuAdapter
import app.more.MoreTabActionHandler
import app.request.ConfigRequest
import app.ui.dialog.DialogActionFunction
import app.ui.dialog.DialogUtils
import com.code.app.safhelper.SafFileWriter
import com.code.app.safhelper.SafHelperProvider
import com.code.app.view.main.listinput.ListInputAddClickListener
import com.code.app.view.main.listinput.ListInputEditorActionListener
import com.code.app.view.main.listinput.ListInputItem
import com.code.app.view.main.listinput.ListInputViewModel
import com.code.app.view.more.settings.SettingsActivity
import com.code.app.view.more.settings.SettingsActivity.SettingsFragment
import java.util.Locale

class SettingsPreferenceListener(
    val kind: Int,
    val fragment: SettingsFragment,
) : Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(
        preference: Preference,
        newValue: Any?,
    ): Boolean {
        // Returning true lets the preference store newValue; returning false keeps the old value.
        when (kind) {
            3 -> {
                val value = newValue as Boolean
                val activity = fragment.activity as AppCompatActivity
                // 2 = night mode on, 1 = night mode off
                activity.delegate.localNightMode = if (value) 2 else 1
                // Applying the mode and recreating the activity makes the change visible on the
                // open screen.
                activity.delegate.applyDayNight()
                activity.recreate()
                return true
            }
            4 -> {
                // A null value is accepted without touching the locale.
                newValue ?: return true
                // Example: the tag "de" gives a Locale whose display name becomes the summary.
                val language = Locale.forLanguageTag(newValue.toString())
                preference.summary = language.displayName
                // If the host isn't a SettingsActivity, the summary is still updated, but no
                // locale is applied.
                val activity = fragment.activity as? SettingsActivity ?: return true
                activity.applyLocale(language)
                activity.recreate()
                return true
            }
            5 -> {
                val value = newValue as Boolean
                val downloader = fragment.downloader
                // The requested value goes to DownloaderStateListener instead of being stored
                // here.
                downloader.listener = DownloaderStateListener(fragment, preference, value)
                downloader.start(ConfigRequest())
                // Returning false leaves the stored value unchanged for now.
                return false
            }
            else -> {
                // Only a true value shows the dialog; false or a non-Boolean value is simply
                // stored.
                if ((newValue as? Boolean) == true) {
                    val activity = fragment.activity
                    if (activity != null) {
                        DialogUtils.showDialog(activity, null, DownloadUiHandler(fragment, 6))
                    }
                }
                return true
            }
        }
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        return when (kind) {
            0 -> {
                // Without an attached activity, the click is reported as not handled.
                val activity = fragment.activity ?: return false
                val action = DialogActionFunction(preference, activity, fragment, 3)
                val writer = SafHelperProvider.Companion.create(activity)
                val storageActivity = activity as StorageActivity
                // The helper is attached before access is requested, and the cast assumes the host
                // is a StorageActivity.
                storageActivity.attachHelper(writer)
                // The default path is the root of external storage.
                val defaultDirectory = Environment.getExternalStorageDirectory().absolutePath
                (writer as SafFileWriter).setDefaultPath(activity, defaultDirectory)
                // The access result goes to a DialogActionFunction that wraps the writer and the
                // first action.
                writer.requestAccess(
                    activity,
                    false,
                    DialogActionFunction(writer, activity, action, 4)
                )
                true
            }
            1 -> {
                // The two directory preferences pass different codes, 1234 here and 1235 below.
                // The click result is whatever requestDirectory returns.
                val bias = 1234
                fragment.requestDirectory(preference, bias)
            }
            2 -> {
                val bias = 1235
                fragment.requestDirectory(preference, bias)
            }
            6 -> {
                val activity = fragment.activity ?: return true
                val preferences = fragment.preferenceManager.sharedPreferences
                // Stored value is a comma separated list; empty entries are skipped
                val items: Collection<ListInputItem> = preferences?.getString(preference.key, null)?.let {
                    // Example: "a,,b" gives the items a and b, and a missing value gives an empty
                    // list.
                    it.split(",").mapNotNull { token ->
                        token.takeIf { value -> value.isNotEmpty() }?.let(::ListInputItem)
                    }
                } ?: emptyList()
                val actionHandler = MoreTabActionHandler(activity)
                val queryFunction = DownloadQueryFunction(5)
                val callback = PreferenceValueCallback(fragment, preference, 1)
                // The dialog returns early if the activity detaches between the two reads.
                val dialogActivity = fragment.activity ?: return true
                val application = fragment.activity!!.application
                // The view model is scoped to the fragment's store, so reopening the dialog gets
                // the same instance.
                val viewModel = ViewModelProvider(
                    fragment.viewModelStore,
                    ViewModelProvider.AndroidViewModelFactory.getInstance(application),
                    fragment.defaultViewModelCreationExtras
                )[ListInputViewModel::class.java]
                // The layout is inflated without a parent, and its views are then fetched one at a
                // time.
                val view = dialogActivity.layoutInflater.inflate(2131558527, null, false)
                // missingId is set before each fetch, so when a result is null the exception below
                // names the view that was absent.
                var missingId = 2131362111
                val text = com.bumptech.glide.d_2.j(2131362111, view) as EditText?
                if (text != null) {
                    missingId = 2131362212
                    val button = com.bumptech.glide.d_2.j(2131362212, view) as ImageButton?
                    if (button != null) {
                        missingId = 2131362239
                        val emptyContainer = com.bumptech.glide.d_2.j(2131362239, view) as View?
                        if (emptyContainer != null) {
                            val emptyBinding = databinding.LayoutEmptyMessageBinding.bind(emptyContainer)
                            val emptyView = emptyBinding.emptyView
                            missingId = 2131362273
                            val recyclerView = com.bumptech.glide.d_2.j(2131362273, view) as RecyclerView?
                            if (recyclerView != null) {
                                missingId = 2131362724
                                // This view is only checked for presence; the binding doesn't take
                                // it.
                                if (com.bumptech.glide.d_2.j(2131362724, view) as TextView? != null) {
                                    val binding = databinding.ListScreenBinding(
                                        view as ConstraintLayout,
                                        text,
                                        button,
                                        emptyBinding,
                                        recyclerView
                                    )
                                    val message = dialogActivity.getString(2131951836)
                                    // The empty view shows a message from resources, with ads
                                    // disabled.
                                    emptyView.setEnabledAds(false)
                                    emptyView.setMessage(message)
                                    val adapter = MoreMenuAdapter(
                                        recyclerView, 2131558543, viewModel, fragment,
                                        null, emptyView, null, 2
                                    )
                                    // Paging and refresh are turned off, so the list holds only
                                    // the entries set below.
                                    adapter.loadMoreEnabled = false
                                    adapter.refreshView?.setAllowRefresh(false)
                                    adapter.itemClickListener = ItemClickAction(11, callback, adapter)
                                    recyclerView.adapter = adapter
                                    // The add button and the keyboard action share the same query
                                    // function, action handler, callback and binding, so both
                                    // handle input the same way.
                                    button.setOnClickListener(
                                        ListInputAddClickListener(queryFunction, adapter, actionHandler, callback, binding)
                                    )
                                    text.setOnEditorActionListener(
                                        ListInputEditorActionListener(queryFunction, adapter, actionHandler, callback, binding)
                                    )
                                    // The stored entries go into the view model after the adapter
                                    // is attached.
                                    viewModel.reset.value = items.toMutableList()
                                    // Showing the dialog is the only normal exit from this branch;
                                    // every other path ends in the exception.
                                    DialogUtils.showDialog(dialogActivity, null, DownloadUiHandler(binding, 12))
                                    return true
                                }
                            }
                        }
                    }
                }
                // Reached only when one of the fetches returned null.
                val resourceName = view.resources.getResourceName(missingId)
                throw NullPointerException("Missing required view with ID: $resourceName")
            }
            else -> {
                // For any other kind, an input dialog is prefilled with the stored Long divided by
                // limitUnit, and defaultLimit stands in when nothing is stored. Example: a stored
                // 3000 with limitUnit 1000 shows "3". The entry goes to PreferenceValueCallback
                // with 0.
                val defaultLimit = fragment.defaultLimit
                val activity = fragment.activity
                val preferences = fragment.preferenceManager.sharedPreferences
                DialogUtils.showInputDialog(
                    activity,
                    2131952364,
                    2131952138,
                    2131951999,
                    2,
                    ((preferences?.getLong(preference.key, defaultLimit) ?: defaultLimit) / fragment.limitUnit).toString(),
                    PreferenceValueCallback(fragment, preference, 0)
                )
                true
            }
        }
    }

}
