/*
 * Finishes a granted reward. RewardUpdateTask runs on the IO dispatcher. The user then sees
 * CongratulationFragment through the manager's navigator, or an error toast if the activity is no
 * longer alive. A user_rewarded analytics event is logged in either case, carrying the
 * installation id, reward name, value and local time.
 */
package com.code.app.view.main.reward

import android.os.Bundle
import android.text.format.DateFormat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.Fragment
import com.code.app.R
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Date
import ui.ToastUtils
import base.NavigatorHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RewardGrantedTask(private val activity: FragmentActivity, private val manager: RewardManager, private val rewardedName: String, private val reward: Int)  {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) { RewardUpdateTask(manager)() }
        // After withContext returns, execution is back on the caller's dispatcher, so the LiveData
        // write and the fragment transaction do not run on the IO thread.
        if (ToastUtils.isAlive(activity)) {
            manager.rewardedStatus.value = true
            val fragmentManager = activity.supportFragmentManager; val navigator = manager.navigator; val name = CongratulationFragment::class.java.name
            navigator.showFragment(fragmentManager, fragmentManager.fragmentFactory.instantiate(Fragment::class.java.classLoader!!, name).apply { arguments = Bundle() })
        } else { ToastUtils.showToast(manager.context, R.string.error_occurred) }
        val firebaseAnalytics = FirebaseAnalytics.getInstance(manager.context); val bundle = Bundle(); bundle.putString("installation_id", manager.installationId)
        bundle.putString("rewarded_name", rewardedName); bundle.putInt("rewarded_value", reward)
        bundle.putString("rewarded_at", DateFormat.format("yyyy-MM-dd hh:mm:ss", Date(System.currentTimeMillis())).toString())
        firebaseAnalytics.logEvent("user_rewarded", bundle)
    }
}
