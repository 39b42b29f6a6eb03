/*
 * Runs as a suspend function that takes a scope, and does nothing once the activity is finishing
 * or destroyed. The update dialog needs both the forceUpdate flag and a forceUpdateVersion above
 * the fixed number in the check; an equal or lower version shows nothing. Every MoreTabFragment in
 * the activity's fragment manager that is still added then repopulates its menu.
 */
package com.code.app.view.main

import com.code.app.view.more.MoreTabFragment
import com.code.domain.app.model.AppConfig
import kotlinx.coroutines.CoroutineScope

/**
 * Applies a newly arrived remote config to the open screen: a forced update newer than this
 * version shows the update dialog, and the More tab rebuilds its menu from the new config.
 */
class ConfigUpdateTask(private val activity: MainActivity, private val config: AppConfig) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (activity.isDestroyed || activity.isFinishing) return
        if (config.forceUpdate && config.forceUpdateVersion > 26010600) {
            activity.showUpdateDialog()
        }
        activity.supportFragmentManager.fragments.filterIsInstance<MoreTabFragment>()
            .filter { it.isAdded }
            .forEach { it.populateMenuItems() }
    }
}
