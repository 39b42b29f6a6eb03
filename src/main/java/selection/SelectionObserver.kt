package selection

/** Observes whether a selection is active. */
typealias SelectionObserver = androidx.lifecycle.Observer<Boolean>
