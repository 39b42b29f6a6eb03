package com.code.app.view.download

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.code.app.R
import com.code.app.view.main.MainActivity
import com.code.domain.app.model.ContentSelector
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import prefs.PreferencesProvider

/** Job 20: the login-required prompt opens the web sign-in page; its toolbar toggles the option and reloads. */
@RunWith(RobolectricTestRunner::class)
class WebSignInTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    @Test
    fun loginPromptOpensSignInPageWhoseToggleIsSaved() {
        val url = "http://127.0.0.1:9/story/1"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val list = activity.supportFragmentManager.fragments.first { it is DownloadListFragment } as DownloadListFragment
        list.binding.etUrl.setText(url)
        list.binding.actionButton.performClick()
        val presenter = list.playbackController!!
        val site = ContentSelector().apply { rlgnInfo = ContentSelector.LoginInfo().apply { rqLgnCSgdIPat = "^vid" } }
        app.download.task.DownloadTask(site, "story", presenter, activity, 4).invoke()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()

        val page = activity.supportFragmentManager.fragments.first { it is WebSignInFragment } as WebSignInFragment
        val web = page.getBinding().webView
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        val menu = page.getBinding().toolbar.menu
        menu.performIdentifierAction(2131361867, 0)
        assertTrue(PreferencesProvider.getDefault(activity).getBoolean(activity.getString(R.string.pref_key_use_sign_in), false))
        assertEquals(activity.getString(2131951660), menu.findItem(2131361867).title)
        assertEquals(activity.getString(R.string.sign_in_option_changed), ShadowToast.getTextOfLatestToast())
        menu.performIdentifierAction(2131361879, 0)
        assertEquals(1, shadowOf(web).reloadInvocations)
    }
}
