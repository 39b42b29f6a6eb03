package paths

/** The name the storage helper gives [storage.StoragePaths]. */
typealias StoragePaths = storage.StoragePaths
