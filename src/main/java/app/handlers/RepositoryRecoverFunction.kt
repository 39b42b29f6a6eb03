package app.handlers

/** The name the content repository's request scrap gives [app.callbacks.RepositoryMapFunction]. */
typealias RepositoryRecoverFunction = app.callbacks.RepositoryMapFunction
