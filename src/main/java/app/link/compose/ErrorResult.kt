package app.link.compose

/**
 * A result that failed with [error].
 */
open class ErrorResult(val error: Throwable)
