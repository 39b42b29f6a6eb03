package app.view.download

/** The list adapter under the name some of the app's files use. */
typealias FileListAdapter = base.BaseListAdapter
