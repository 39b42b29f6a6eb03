/*
 * Tests how the Downloads tab changes its download folder. A tap on the storage path shows an
 * access dialog, and its positive button launches ACTION_OPEN_DOCUMENT_TREE for a result. The
 * returned tree URI is turned into a path under external storage, shown in the tab and saved in
 * preferences under key_download_directory. A negative answer launches nothing, and a cancelled
 * picker leaves both the shown path and the preference as they were.
 */
package com.code.app.safhelper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.code.app.R
import com.code.app.view.download.DownloadListFragment
import com.code.app.view.download.openDownloadsTab
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A tap on the storage path picks the download folder through the documents tree picker. */
@RunWith(RobolectricTestRunner::class)
class FolderPickerTest {
    /** Taps the storage path and answers the access dialog with [button]. */
    private fun askForFolder(fragment: DownloadListFragment, button: Int) {
        fragment.binding.storagePathText.performClick()
        // Idling lets the click show its dialog before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Idling again lets the button's handler run before the caller checks what was started.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null while no folder has been saved.
     */
    private fun savedFolder(fragment: DownloadListFragment): String? =
        fragment.preferences.get().getString(fragment.getString(R.string.key_download_directory), null)

    @Test
    fun pickedTreeBecomesTheDownloadFolder() {
        val fragment = openDownloadsTab()
        val activity = fragment.requireActivity()
        askForFolder(fragment, AlertDialog.BUTTON_POSITIVE)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)

        // A primary-volume tree for Movies/Clips, expected to become that folder under the
        // external storage directory.
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies%2FClips")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        shadowOf(Looper.getMainLooper()).idle()
        val folder = File(Environment.getExternalStorageDirectory(), "Movies/Clips").absolutePath
        assertEquals(folder, fragment.binding.storagePathText.text.toString())
        assertEquals(folder, savedFolder(fragment))
    }

    @Test
    fun refusedAccessOrCancelledPickerKeepsTheFolder() {
        val fragment = openDownloadsTab()
        val activity = fragment.requireActivity()
        val shown = fragment.binding.storagePathText.text.toString()
        askForFolder(fragment, AlertDialog.BUTTON_NEGATIVE)
        // Null here means the negative button launched no picker.
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)

        askForFolder(fragment, AlertDialog.BUTTON_POSITIVE)
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(shown, fragment.binding.storagePathText.text.toString())
        // Neither the refusal nor the cancel may store a folder, so the key is still absent.
        assertEquals(null, savedFolder(fragment))
    }
}
