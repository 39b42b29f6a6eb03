package base

/** The reward screens' name for the [Navigator]. */
typealias NavigatorHolder = Navigator
