/*
 * Runs one action for a click in the download list fragment, chosen by the type fixed at
 * construction. Each branch reads the fragment's managers, preferences or binding and hands off to
 * a storage helper, reward manager, sheet, toast, host activity or image viewer. The listener
 * keeps no state of its own, so the fragment can hold several instances with different types.
 */
package com.code.app.view.download

import android.os.Environment
import android.view.View
import base.MainHost
import com.code.app.R
import com.code.app.downloader.DismissCallback
import com.code.app.safhelper.SafHelper
import com.code.app.safhelper.SafHelperProvider
import com.code.app.sheetview.SheetView
import com.code.app.view.main.MainActivity
import app.downloader.query.DownloadQueryHandler
import prefs.DefaultPreferences
import storage.StorageActivity
import ui.ToastUtils

class DownloadClickListener(
    val fragment: DownloadListFragment,
    val type: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (type) {
            4 -> {
                // Does nothing if the fragment is detached; the cast below requires the host
                // activity to be a StorageActivity, or it throws.
                val activity = fragment.activity ?: return
                val helper = SafHelperProvider.create(activity)
                (activity as StorageActivity).attachHelper(helper)
                // Sets the ad managers' external-activity flag and turns off auto show before the
                // access request leaves the app.
                fragment.adManager.get().appOpenManager.get().pauseExternalActivity = true
                fragment.adManager.get().setAutoShow(false)
                // The external storage root becomes the starting directory of the access request.
                val dir = Environment.getExternalStorageDirectory().absolutePath
                (helper as SafHelper).setInitialDir(activity, dir)
                // The request's result goes to a DownloadQueryHandler with code 7, bound to this
                // fragment and activity.
                helper.requestAccess(
                    activity,
                    !"twitch".contains("_kc", false),
                    DownloadQueryHandler(7, fragment, activity),
                )
            }

            3 -> {
                // RewardListener mode 1 handles the intro and mode 2 the request; both calls are
                // skipped when the fragment is detached.
                if (fragment.rewardAdManager.get().getReward().firstUsedAt == 0L) {
                    // Show reward intro if first use
                    fragment.activity?.let { fragment.rewardAdManager.get().showRewardIntro(it, RewardListener(fragment, 1)) }
                } else {
                    // Request reward
                    fragment.activity?.let { fragment.rewardAdManager.get().requestReward(it, RewardListener(fragment, 2)) }
                }
            }

            // Types 0 and 1 do the same thing.
            0 -> {
                fragment.showInfoSheet()
            }

            1 -> {
                fragment.showInfoSheet()
            }

            2 -> {
                // If either setting is enabled, play immediately
                val sharedPrefs = DefaultPreferences.get(fragment.requireContext())
                // The complete tip defaults to true, so when neither key has been stored, playback
                // starts at once and the sheet is never built.
                val todayComp = sharedPrefs.getBoolean(fragment.getString(R.string.pref_tip_today_complete), true)
                val todayOverwrite = sharedPrefs.getBoolean(fragment.getString(R.string.pref_tip_today_overwrite), false)
                // Read before the sheet opens, so the callback at dismiss gets the URL as it was
                // at click time.
                val path = fragment.binding.etUrl.text.toString()

                if (todayComp || todayOverwrite) {
                    fragment.startPlayback(fragment.binding.etUrl.text.toString())
                } else {
                    // Show preference sheet
                    val activity = fragment.requireActivity()
                    val iSheetView = com.bumptech.glide.e_2.g(activity)

                    // Add title
                    iSheetView.setTitle(R.string.play_pref_title)

                    // Add download complete option
                    iSheetView.addItem(
                        R.string.play_pref_tip_complete,
                        R.drawable.ic_check_box_checked,
                        PreferenceClickListener(sharedPrefs, fragment, 0),
                    )

                    // Add overwrite option
                    iSheetView.addItem(
                        R.string.play_pref_tip_overwrite,
                        R.drawable.ic_check_box_unchecked,
                        PreferenceClickListener(sharedPrefs, fragment, 1),
                    )

                    iSheetView.setSpacing(16.0f)

                    // Item 0 shows a checked box and item 1 an unchecked one, each with a
                    // PreferenceClickListener of the same mode; on dismiss, a DismissCallback with
                    // code 4 receives the URL read above.
                    iSheetView.show(DismissCallback(4, fragment, path))
                }
            }

            5 -> {
                val context = fragment.activity ?: return
                // Dividing twice by 1024 with integer division turns the stored byte count into
                // whole megabytes, so the default 104857600 shows as 100 and 1572863 shows as 1.
                val limit = fragment.preferences2.get().getLong(
                    context.getString(R.string.pref_download_rank),
                    104857600L
                ) / 1024 / 1024
                val message = context.getString(R.string.msg_download_rank, limit)
                ToastUtils.show(context, message)
            }

            6 -> {
                // Does nothing unless the activity implements MainHost; the cast on the next line
                // also requires it to be a MainActivity, or it throws.
                val host = fragment.activity as? MainHost
                if (host != null) {
                    (host as MainActivity).openMenu()
                }
            }

            else -> {
                // Every type not matched above closes the image viewer, or returns if none is set.
                val viewer = fragment.imageViewer ?: return
                viewer.close()
            }
        }
    }

}
