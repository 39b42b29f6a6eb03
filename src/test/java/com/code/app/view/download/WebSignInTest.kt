/*
 * A remote config whose selector lists the link's host as wanting sign-in is set, the link is
 * submitted in DownloadListFragment, and the prompt raised by the failed lookup leads through its
 * neutral button to WebSignInFragment. There the toolbar menu is driven by item id, and the saved
 * preference, the item's title, the toast and the WebView reload are checked. Finally the lookup
 * is repeated from the playback controller's input view. idle only advances the main looper;
 * settle also sleeps in real time so work on other threads can post back.
 */
package com.code.app.view.download

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.premium.SelectorConfig
import com.code.app.R
import com.code.app.view.main.MainActivity
import com.code.app.view.main.remoteAppConfig
import java.time.Duration
import org.junit.After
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

/**
 * A failed lookup on a site that wants its users signed in prompts for it; the prompt opens
 * the web sign-in page, whose toolbar toggles the signed-in lookups and reloads.
 */
@RunWith(RobolectricTestRunner::class)
class WebSignInTest {

    /**
     * Runs main-looper tasks that fall due within the next 500 ms of fake time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * 20 rounds of idle, each followed by a 20 ms real sleep: about 10 s of fake time and 400 ms
     * of real time for the lookup to finish.
     */
    private fun settle() = repeat(20) { idle(); Thread.sleep(20) }

    @After
    fun reset() {
        // Clears the parsed config so this test's selectors are not cached for later tests.
        SelectorConfig.cachedConfig = null
    }

    @Test
    fun loginPromptOpensSignInPageWhoseToggleIsSaved() {
        // The server's config: the site of the link (here 127.0.0.1, nothing listening) wants sign-in.
        remoteAppConfig("""{"showRating":false,"selectors":[{"name":"twitter","domains":["127.0.0.1"],"rlgnInfo":{"rqLgnCSgdIPat":"^vid"}}]}""")
        // The prompt's message quotes this exact string, and the sign-in page must load it
        // unchanged.
        val url = "http://127.0.0.1:9/story/1"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val list = activity.supportFragmentManager.fragments.first { it is DownloadListFragment } as DownloadListFragment
        // The URL is typed and submitted on the list fragment's own views, as a user does it.
        list.binding.etUrl.setText(url)
        list.binding.actionButton.performClick()
        // settle rather than idle gives the lookup real time to fail before the prompt is looked
        // for.
        settle()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.msg_login_required, url), prompt.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        // The neutral button is the one that opens the sign-in page.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()

        val page = activity.supportFragmentManager.fragments.first { it is WebSignInFragment } as WebSignInFragment
        val web = page.getBinding().webView
        // Robolectric's WebView shadow records the last URL loaded, proving the page opened on the
        // same link.
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        val menu = page.getBinding().toolbar.menu
        // performIdentifierAction runs the item's handler as a tap would; the preference, title
        // and toast checked next all come from this one tap.
        menu.performIdentifierAction(2131361867, 0)
        assertTrue(PreferencesProvider.getDefault(activity).getBoolean(activity.getString(R.string.pref_key_use_sign_in), false))
        assertEquals(activity.getString(2131951660), menu.findItem(2131361867).title)
        assertEquals(activity.getString(R.string.sign_in_option_changed), ShadowToast.getTextOfLatestToast())
        menu.performIdentifierAction(2131361879, 0)
        // reloadInvocations counts reload calls on the WebView: the second item reloads exactly
        // once.
        assertEquals(1, shadowOf(web).reloadInvocations)

        // Looked up again, signed in: the link loads in the scrapper's WebView (no page download to fail).
        val input = list.playbackController!!.inputView!!
        // ibInfoReload repeats the lookup with the sign-in preference now on.
        input.ibInfoReload.performClick()
        settle()
        // No AlertDialog is showing, so no second sign-in prompt was raised.
        assertTrue(ShadowDialog.getShownDialogs().none { it is AlertDialog && it.isShowing })
        assertEquals(View.VISIBLE, input.findViewById<View>(R.id.pb_loading).visibility)
    }
}
