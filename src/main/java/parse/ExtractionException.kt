package parse

/** The page was read but held no downloadable media. */
class ExtractionException(message: String?, cause: Throwable? = null) : Exception(message, cause)
