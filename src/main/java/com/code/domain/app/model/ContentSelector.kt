/*
 * A plain holder Gson fills from one site's entry in the remote config. The encrypted script
 * strings default to empty and the web view options to off. Nullable Booleans and Longs keep an
 * absent value apart from false or 0.
 */
package com.code.domain.app.model

/**
 * The remote config of one site: which links it takes ([domains]), how its pages are scraped
 * (the encrypted scripts [parser], [ws], [wsjn], [wr], [cv], the page events that run them and the
 * web view options), the login rules
 * and how a finished file is reposted to the site's app.
 */
class ContentSelector {
    var name: String? = null
    var domains: List<String> = ArrayList()

    var parser: String = ""
    var ws: String = ""
    var wsjn: String = ""
    var wr: String = ""
    var cv: String = ""
    var allowAds: Boolean = false
    var useUAPC: Boolean = false
    var uapc: String? = null
    var uamob: String? = null
    /**
     * The delays stay null when the config gives none.
     */
    var wsDla: Long? = null
    var wsjnDla: Long? = null
    var vidato: Boolean? = null
    var useWSPageEvent: Boolean = false
    var useWSJNPageEvent: Boolean = false
    var useWSJNPageEvents: String? = null

    /**
     * pat and rlgnInfo are nested objects, and each stays null when the site's entry has none.
     */
    var pat: PostPattern? = null
    var patlv2: Boolean? = null
    var rlgnInfo: LoginInfo? = null

    /**
     * The repost fields stay null, and repostSitePrefer false, for a site without repost settings.
     */
    var repostSite: String? = null
    var repostSitePrefer: Boolean = false
    var repostAppPkg: String? = null
    var repostAppPkgLite: String? = null
    var repostAppName: String? = null
    var repostIntent: String? = null

    /** Patterns that take the post id out of a link (group 1), and out of its second level. */
    class PostPattern {
        var patPostId: String? = null
        var patPostIdLevel2: String? = null
    }

    /** When a link needs a signed-in session: its content types and the pattern they match. */
    class LoginInfo {
        var rqLgnDtaWw: Boolean? = null
        var rqLgnCDs: List<String> = ArrayList()
        var rqLgnCSgdIPat: String? = null
    }
}
