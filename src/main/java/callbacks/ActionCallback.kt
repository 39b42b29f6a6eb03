package callbacks

/** An action run with one value (the clicked view, a chosen item...). */
typealias ActionCallback = (Any?) -> Any
