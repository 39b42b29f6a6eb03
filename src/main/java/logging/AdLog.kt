package logging

/** The config loader's name for [adlogging.AdLog]. */
typealias AdLog = adlogging.AdLog
