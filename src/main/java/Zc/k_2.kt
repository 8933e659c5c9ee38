package Zc

/**
 * A result that failed with [error].
 */
open class k_2(val error: Throwable)
