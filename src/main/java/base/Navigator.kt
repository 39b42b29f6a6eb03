/*
 * Adds fragments over the current content, so the screen beneath stays and back pops them.
 */
package base

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Opens app screens: [context] (the application) starts activities, [showFragment] puts a
 * full-screen fragment over the current activity's content and onto the back stack.
 */
class Navigator(val context: Context) {
    fun showFragment(fragmentManager: FragmentManager, fragment: Fragment, tag: String? = null) {
        // commitAllowingStateLoss lets this run after the state is saved, but the transaction can
        // then be lost on recreation.
        fragmentManager.beginTransaction()
            .add(android.R.id.content, fragment, tag)
            .addToBackStack(tag)
            .commitAllowingStateLoss()
    }
}
