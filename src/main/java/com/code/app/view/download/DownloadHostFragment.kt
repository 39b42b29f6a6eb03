package com.code.app.view.download

import androidx.fragment.app.Fragment
import base.Navigator
import com.adsource.lib.AdManager
import dagger.Lazy

/**
 * A screen of the downloads flow that can show an interstitial after a download dialog
 * (DownloadQueryHandler kind 4) and open the Settings (DownloadUiHandler kind 11).
 */
open class DownloadHostFragment : Fragment() {
    lateinit var adManager: Lazy<AdManager>
    lateinit var navigator: Lazy<Navigator>
}
