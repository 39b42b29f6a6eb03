/*
 * Shows a promotion as a non-cancelable dialog and records in the default preferences which
 * promotion was shown, when, and how many times one was closed. isShowing stops a second dialog
 * from opening over the first. display sets it, and a failed show or the close button clears it.
 */
package promotion

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.widget.ImageView
import app.more.ActivityActions
import app.premium.AdRemovalChecker
import app.ui.dialog.DialogActionFunction
import com.bumptech.glide.Glide
import com.code.app.R
import com.code.domain.app.model.Promotion
import dagger.Lazy
import dialog.DialogUtils
import prefs.PreferencesProvider

/**
 * Shows the remote config's promotion popup and keeps its state in the preferences: the id and
 * time it was last shown, whether the user opened it, and how often it was closed. Promotions
 * show only to users who see ads ([featureFlag]).
 */
class PromotionManager(val context: Context, private val adRemovalChecker: Lazy<AdRemovalChecker>) {
    val featureFlag = FeatureFlag { adRemovalChecker.get().isAdFree }
    var isShowing = false

    fun getPreferences(): SharedPreferences = PreferencesProvider.getDefault(context)

    fun preferences(): SharedPreferences = getPreferences()

    fun display(activity: Activity, promotion: Promotion) {
        // Skipped while a promotion is already up or while the activity is going away.
        if (isShowing || activity.isFinishing || activity.isDestroyed) return
        isShowing = true
        // The id and time are saved before the dialog is built, so they stay recorded even when
        // showDialog returns null.
        getPreferences().edit()
            .putString("LAST_PROMOTION_PREF_KEY", promotion.id)
            .putLong("LAST_PROMOTION_TIME_PREF_KEY", System.currentTimeMillis())
            .apply()
        val dialog = DialogUtils.showDialog(activity, null) { builder ->
            builder.title = promotion.title
            builder.message = promotion.message
            if (!promotion.image.isNullOrEmpty()) {
                builder.customView = ImageView(activity).also { Glide.with(activity).load(promotion.image).into(it) }
            }
            builder.setPositiveButton(R.string.promotion_open) { DialogActionFunction(this, promotion, activity, 0).invoke(null) }
            builder.setNegativeButton(R.string.action_close) { dismissed() }
            // Not cancelable, so the back key and outside taps can't close it; only the buttons
            // can.
            builder.isCancelable = false
        }
        if (dialog == null) isShowing = false
    }

    private fun dismissed() {
        val preferences = getPreferences()
        // Adds one to the close count, counting from 0 when the key is absent.
        preferences.edit().putInt("LAST_PROMOTION_DISMISS_PREF_KEY", preferences.getInt("LAST_PROMOTION_DISMISS_PREF_KEY", 0) + 1).apply()
        isShowing = false
    }

    companion object {
        /** Opens the promotion's link in the app that handles it. */
        fun openLink(context: Context, link: String) = ActivityActions.openUrl(context as Activity, link)
    }

    /** Whether promotions may show now. */
    fun interface FeatureFlag {
        fun isEnabled(): Boolean
    }
}
