package app.task

/** The settings screen's name for the config-file loader (mode 1 of [tasks.DownloadConfigLoadTask]). */
typealias ConfigFileTask = tasks.DownloadConfigLoadTask
