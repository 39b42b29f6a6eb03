package com.code.app.view.download

/** The list's click listener's name for [DownloadListAction] when it answers the reward sheet. */
typealias RewardListener = DownloadListAction

/** The list's click listener's name for [PreferenceToggleListener]. */
typealias PreferenceClickListener = PreferenceToggleListener
