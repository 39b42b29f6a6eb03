package fetch

/** An action the engine posts to run later (TaskDispatcher kind 15). */
typealias FetchAction = () -> Any?
