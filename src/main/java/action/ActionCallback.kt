package action

/** The callback the storage helper gives the chosen root path (empty when none was granted). */
typealias ActionCallback = (String) -> Any?
