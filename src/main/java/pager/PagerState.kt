package pager

/** State of the guide's pager: the page listener that binds each page as it is shown. */
class PagerState(var listener: Any? = null)
