/*
 * Checks the rating prompt in two ways: through real MainActivity launches, and through
 * RateDialog.showIfDue called directly with a hand-made AppConfig. Its state lives in the default
 * preferences. KEY_RATE_DONE stops any further prompt, and KEY_RATE_FEEDBACK_COUNT counts feedback
 * taps. Robolectric resets application state between tests, so each test starts from a first
 * launch.
 */
package app.ui.dialog

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.code.app.view.main.MainActivity
import com.code.domain.app.model.AppConfig
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import prefs.PreferencesProvider

/** The rate prompt from the second launch on; rate, feedback and share. */
@RunWith(RobolectricTestRunner::class)
class RateDialogTest {

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Thirty 100 ms steps move the main looper three seconds of simulated time, so work
        // delayed during startup runs; the real sleeps give background threads time to finish.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10) }
        return activity
    }

    @Test
    fun secondLaunchAsksForRatingAndRateOpensStore() {
        launch()
        // On the first launch there is no rating dialog; the as? cast gives null both for no
        // dialog and for a dialog of another kind.
        assertNull(ShadowDialog.getLatestDialog() as? AlertDialog)
        val activity = launch()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("market://details"))
        assertTrue(PreferencesProvider.getDefault(activity).getBoolean("KEY_RATE_DONE", false))
        // Forgets the dialogs shown so far, so the null check after the third launch sees only
        // what that launch shows.
        ShadowDialog.reset()
        launch()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun feedbackCountsUpToReviewFbkAndShareWithoutReview5() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prefs = PreferencesProvider.getDefault(activity)
        // With review5 on, the negative button leads to feedback; reviewFbk = 2 means the second
        // feedback tap ends the prompts.
        val config = AppConfig().apply { review5 = true; reviewFbk = 2 }
        RateDialog.showIfDue(activity, config)!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(activity).nextStartedActivity != null)
        // After one tap the counter is 1, still below reviewFbk, so rating is not marked done.
        assertEquals(1, prefs.getInt("KEY_RATE_FEEDBACK_COUNT", 0))
        assertFalse(prefs.getBoolean("KEY_RATE_DONE", false))
        RateDialog.showIfDue(activity, config)!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The second tap brings the counter to 2, equal to reviewFbk, so rating is marked done and
        // showIfDue returns null from then on.
        assertTrue(prefs.getBoolean("KEY_RATE_DONE", false))
        assertNull(RateDialog.showIfDue(activity, config))

        // With preferences wiped and a default AppConfig, the negative button shares the app
        // instead and leaves the feedback counter at 0.
        prefs.edit().clear().commit()
        RateDialog.showIfDue(activity, AppConfig())!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val shared = shadowOf(activity).nextStartedActivity
        // Either a plain send intent or one wrapped in a chooser passes.
        assertTrue(shared.action == Intent.ACTION_SEND || shared.action == Intent.ACTION_CHOOSER)
        assertEquals(0, prefs.getInt("KEY_RATE_FEEDBACK_COUNT", 0))
    }
}
