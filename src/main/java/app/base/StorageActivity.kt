package app.base

/** The settings screen's name for [storage.StorageActivity]. */
typealias StorageActivity = storage.StorageActivity
