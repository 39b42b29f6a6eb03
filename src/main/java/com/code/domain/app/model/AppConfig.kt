/*
 * A plain holder with no logic, grouped by the comments below: update and rating prompts, links,
 * feature switches, ad settings and site selectors. Any default here other than null, false or 0
 * is the value the app gets when the remote JSON leaves that field out.
 */
package com.code.domain.app.model

/**
 * The app's remote config, read with Gson from the JSON the remote config serves (see
 * SelectorConfig). A field missing from the JSON keeps its default here.
 */
class AppConfig {
    // Update and rating
    var versionCode: Int = 0
    var versionName: String? = null
    var updateTitle: String? = null
    var updateMessage: String? = null
    var updateUrl: String? = null
    var appStoreUrl: String? = null
    var forceUpdate: Boolean = false
    var forceUpdateVersion: Int = 0
    var forceUpdateCancellable: Boolean = true
    var showRating: Boolean = true
    var review5: Boolean = false
    /**
     * reviewFbk falls back to 3 when the config omits it.
     */
    var reviewFbk: Int = 3

    // Links and the more-apps list
    var site: String? = null
    var developerSite: String? = null
    var facebookUrl: String? = null
    var twitterUrl: String? = null
    var appListTitle: String? = null
    var apps: ArrayList<App>? = null
    var promotion: Promotion? = null

    // Features: in-app subscription, one-time purchase, open a finished file in another app
    var ibsub: Boolean = false
    var otpch: Boolean = false
    var spopn: Boolean = false

    // Rewards and ads
    var rwdBis: String? = null
    var rewardedAdSources: List<String> = ArrayList()
    var adSeed: Int = 0
    var adFeedBigMedia: Boolean = false
    /**
     * These nonzero defaults, 3 and 10, apply when the config omits the fields.
     */
    var adFeedFirstItem: Int = 3
    var adFeedRotateNumber: Int = 10
    var adCollapsibleBanner: Boolean = false
    var adCollapsibleSessionManaged: Boolean = false
    var adCollapsibleSessionManagedTimeout: Long = 0

    // Sites: the Instagram selector and its short-code pattern, the selector of every other site
    var ins: ContentSelector? = null
    /**
     * The Instagram short-code pattern sits beside ins, apart from the selectors list.
     */
    var instagramVideoPattern: String? = null
    var selectors: List<ContentSelector> = ArrayList()
}
