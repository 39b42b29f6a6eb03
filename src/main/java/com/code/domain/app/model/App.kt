/*
 * A plain entry filled from the config; fields absent from the JSON stay null.
 */
package com.code.domain.app.model

/** One entry of the more-apps list of the remote config. */
class App {
    var name: String? = null
    var description: String? = null
    var icon: String? = null
    var packageName: String? = null
    var storeUrl: String? = null
    var excludes: List<String>? = null
}
