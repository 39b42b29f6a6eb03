package base

/** The downloads list's name for the main screen's host interface, [list.ListHost]. */
typealias MainHost = list.ListHost
