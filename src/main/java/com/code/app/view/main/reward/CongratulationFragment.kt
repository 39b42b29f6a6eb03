/*
 * Builds its layout in code, reading the gem amount from the reward manager's config and the
 * balance from its current reward. The close button pops the parent fragment manager's back stack,
 * which removes this screen.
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
import com.code.app.R
import com.code.app.view.main.MainActivity

/** Shown after a rewarded ad was watched: the gems earned, the new balance and a close button. */
class CongratulationFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val manager = (requireActivity() as MainActivity).rewardAdManager.get()
        // 24 dp in pixels; at density 2.0 that is 48 px on every side.
        val pad = (24 * resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
            // Clickable, so taps on the background are consumed here and do not reach views
            // beneath the fragment.
            isClickable = true
            setBackgroundColor(resources.getColor(R.color.reward_background, context.theme))
            addView(TextView(context).apply {
                textSize = 22f
                gravity = Gravity.CENTER
                // Shows the configured gems per reward from the manager's config.
                text = getString(R.string.reward_congratulation, manager.config.gemsPerReward)
            })
            addView(TextView(context).apply {
                gravity = Gravity.CENTER
                text = manager.getReward().getTotalGems(context)
            })
            addView(Button(context).apply {
                setText(R.string.action_close)
                setOnClickListener { parentFragmentManager.popBackStack() }
            })
        }
    }
}
