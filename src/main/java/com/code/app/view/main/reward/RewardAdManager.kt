package com.code.app.view.main.reward

/** The main screen's name for [RewardManager]. */
typealias RewardAdManager = RewardManager
