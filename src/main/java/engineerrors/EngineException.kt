package engineerrors

/** Error of the download engine: a message key (e.g. "request_list_not_distinct") and a code. */
class EngineException(message: String, val code: Int = 0, cause: Throwable? = null) :
    RuntimeException(message, cause)
