package callbacks

/** A callback of two values (a result and an error, a dialog and a choice...). */
typealias BiCallback = (Any?, Any?) -> Any?
