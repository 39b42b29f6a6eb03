package listeners

/** The More tab's name for a list row's tap listener. */
typealias OnItemClickListener = listener.OnItemClickListener
