/*
 * Describes one download before it enters the engine. toRequestInfo copies its settings into a
 * RequestInfo for a namespace and leaves byte counts and status at that row's defaults.
 */
package app.downloader.query

import enums.EnqueueAction
import enums.NetworkType
import enums.Priority
import extras.ExtrasBundle

/** A download to add to the engine: [url] written to [file] (a path or content uri). */
class Request(val url: String, val file: String) {
    /** The same url and file always give the same id. */
    val id: Int = (url.hashCode() * 31) + file.hashCode()
    /**
     * Insertion order is kept. toRequestInfo copies this map, so later header edits do not reach a
     * RequestInfo that was already built.
     */
    val headers: MutableMap<String, String> = LinkedHashMap()
    var priority: Priority = Priority.NORMAL
    var networkType: NetworkType = NetworkType.ALL
    var tag: String? = null
    var groupId: Int = 0
    var identifier: Long = 0L
    var enqueueAction: EnqueueAction = EnqueueAction.REPLACE_EXISTING
    var downloadOnEnqueue: Boolean = true
    var autoRetryMaxAttempts: Int = 0
    var extras: ExtrasBundle = ExtrasBundle.EMPTY

    /** Two requests with the same key would write the same file. */
    val uniqueKey: String
        get() = file

    /**
     * extras is passed by reference, while headers get a fresh LinkedHashMap.
     */
    fun toRequestInfo(namespace: String): RequestInfo = RequestInfo().also {
        it.id = id
        it.namespace = namespace
        it.url = url
        it.file = file
        it.group = groupId
        it.priority = priority
        it.headers = LinkedHashMap(headers)
        it.networkType = networkType
        it.tag = tag
        it.identifier = identifier
        it.enqueueAction = enqueueAction
        it.downloadOnEnqueue = downloadOnEnqueue
        it.autoRetryMaxAttempts = autoRetryMaxAttempts
        it.extras = extras
    }
}
