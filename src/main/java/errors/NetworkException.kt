package errors

/** The name the Instagram repository gives [app.data.exception.NetworkException]. */
typealias NetworkException = app.data.exception.NetworkException
