package actions

/** An action posted to run later (TaskDispatcher kind 3). */
typealias PendingAction = () -> Any?
