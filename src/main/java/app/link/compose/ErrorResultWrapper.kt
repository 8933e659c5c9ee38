package app.link.compose

import Zc.k_2

/**
 * Hands the throwable unchanged to k_2 as its error.
 */
class ErrorResultWrapper(error: Throwable) :
    k_2(error = error)
