package com.code.app.view.main

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.code.app.MainApplication
import com.code.app.R
import com.code.app.view.download.DownloadListFragment
import com.code.app.view.more.MoreTabFragment
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 1: the app starts, MainActivity shows the Downloads tab and the drawer holds the More tab. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsDownloadsTabAndDrawerWithMoreTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        val fragments = activity.supportFragmentManager.fragments
        assertTrue(fragments.any { it is DownloadListFragment })
        assertTrue(fragments.any { it is MoreTabFragment })
        val texts = texts(activity.window.decorView)
        assertTrue(texts.toString(), texts.any { it.startsWith("Free space") })
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.app_name)))

        val more = activity.supportFragmentManager.fragments.first { it is MoreTabFragment }
        val drawerChild = more.requireView().parent as View
        assertTrue(drawerChild.parent is DrawerLayout)
        assertTrue((drawerChild.layoutParams as DrawerLayout.LayoutParams).gravity == GravityCompat.START)
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
