package parse

/** The scraped page data could not be read as the parser's JSON. */
class ParserException(message: String?, cause: Throwable? = null) : Exception(message, cause)
