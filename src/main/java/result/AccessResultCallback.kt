package result

/** The callback the storage helper tells whether folder access was granted. */
typealias AccessResultCallback = (Boolean) -> Any?
