/*
 * Builds the profile in code: a balance line, an ad-free line, a watch button and one buy button
 * per configured item. refreshProfile rewrites both text lines from the manager's current reward.
 * It runs when the view is created, through the callback of a reward request and after a
 * redemption, and rewardedStatus changes are observed for the view's lifetime. A buy button opens
 * a confirm dialog built around that item.
 */
package com.code.app.view.main.reward

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.download.DownloadUiHandler
import app.download.ui2.ButtonBinding
import app.ui.dialog.DialogActionFunction
import com.code.app.R
import com.code.app.view.main.MainActivity
import com.code.app.view.main.reward.model.BuyItem
import dialog.DialogUtils

/**
 * The reward profile: the gem balance, the ad-free end, a button to watch a rewarded ad, and the
 * ad-free periods to buy with gems (each asks for confirmation first).
 */
class RewardProfileFragment : Fragment() {
    /**
     * Set in onCreateView from the activity's reward manager; reading it earlier throws.
     */
    lateinit var manager: RewardManager
    private lateinit var gemsText: TextView
    private lateinit var adsFreeText: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        manager = (requireActivity() as MainActivity).rewardAdManager.get()
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            isClickable = true
            setBackgroundColor(resources.getColor(R.color.reward_background, context.theme))
        }
        gemsText = TextView(context).apply { textSize = 24f; gravity = Gravity.CENTER }
        adsFreeText = TextView(context).apply { gravity = Gravity.CENTER }
        root.addView(gemsText)
        root.addView(adsFreeText)
        root.addView(Button(context).apply {
            setText(R.string.reward_watch_ad)
            // refreshProfile is handed to requestReward as its callback.
            setOnClickListener { manager.requestReward(requireActivity()) { refreshProfile() } }
        })
        // The buttons are built once from the config, so a later config change shows only in a new
        // view.
        for (item in manager.config.buyItems) {
            root.addView(Button(context).apply {
                text = item.getTitleText(context) + " - " + item.getGems(context)
                setOnClickListener { confirmBuy(item) }
            })
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        refreshProfile()
        val refresh = DownloadUiHandler(this, 13)
        // Observing with viewLifecycleOwner stops updates when the view is destroyed.
        manager.rewardedStatus.observe(viewLifecycleOwner, Observer { refresh(it) })
    }

    fun refreshProfile() {
        // The text views exist only after onCreateView, so a call without a view does nothing.
        if (view == null) return
        val reward = manager.getReward()
        gemsText.text = reward.getTotalGems(requireContext())
        adsFreeText.text = reward.getAdsFreeEndTitle(requireContext())
    }

    private fun confirmBuy(item: BuyItem) {
        // Returns when the fragment is not attached to an activity.
        val activity = activity ?: return
        val buttons = ButtonBinding.inflate(activity, item, manager.getReward())
        DialogUtils.showDialog(activity, R.style.DialogTheme, DialogActionFunction(buttons, this, item, 5))
    }

    /** Spends [item]'s gems on its ad-free days, or tells that the gems do not suffice. */
    fun redeem(item: BuyItem) {
        val reward = manager.getReward()
        val cost = item.value.toInt()
        // The cost is the item's value truncated to whole gems; a balance below it only shows a
        // toast.
        if (reward.gems < cost) {
            ui.ToastUtils.show(requireContext(), R.string.reward_not_enough_gems)
            return
        }
        val now = System.currentTimeMillis()
        // When the ad-free end has passed, the period restarts now with no bonus, so bought days
        // never add onto an expired period.
        if (reward.getEndTime() < now) {
            reward.redeemedTime = now
            reward.redeemedBonusTime = 0L
        }
        // A day is 86,400,000 ms. With 100 gems, an item worth 80 gems and 3 days leaves 20 gems
        // and adds 259,200,000 ms to the bonus.
        reward.redeemedBonusTime += item.days * 86400000L
        reward.gems -= cost
        RewardManager.saveReward(manager, reward)
        // Setting rewardedStatus to true notifies its observers, this fragment's among them.
        manager.rewardedStatus.value = true
        refreshProfile()
    }
}
