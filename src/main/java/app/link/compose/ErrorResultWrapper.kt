package app.link.compose

/**
 * Hands the throwable unchanged to ErrorResult as its error.
 */
class ErrorResultWrapper(error: Throwable) :
    ErrorResult(error = error)
