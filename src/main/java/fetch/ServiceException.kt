package fetch

/** The link belongs to no supported site, or the site refused the lookup. */
class ServiceException(message: String?, cause: Throwable? = null) : Exception(message, cause)
