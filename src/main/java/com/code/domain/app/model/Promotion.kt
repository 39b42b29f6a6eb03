/*
 * A plain holder filled from the config; showCount stays 3 when the JSON does not give it.
 */
package com.code.domain.app.model

/** A promotion popup of the remote config; [excludes] names apps whose users do not see it. */
class Promotion {
    var id: String? = null
    var title: String? = null
    var message: String? = null
    var image: String? = null
    var link: String? = null
    var showCount: Int = 3
    var excludes: List<String>? = null
}
