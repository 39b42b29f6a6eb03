package com.code.app.view.main.reward

/** Saves the reward state after the first-use stamp of a reward request (as RewardProfileTask). */
typealias RewardLimitTask = RewardProfileTask
