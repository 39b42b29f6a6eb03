/*
 * Turns ads off through the shared ad manager when the drawer finishes opening, and back on when
 * it finishes closing; sliding alone changes nothing.
 */
package com.code.app.view.main

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout

/** Ads pause while the drawer (the More tab) is open and resume once it is closed. */
class MainDrawerListener(val activity: MainActivity) : DrawerLayout.SimpleDrawerListener() {
    override fun onDrawerOpened(drawerView: View) {
        activity.adManager.get().setAdsActive(false)
    }

    override fun onDrawerClosed(drawerView: View) {
        activity.adManager.get().setAdsActive(true)
    }
}
