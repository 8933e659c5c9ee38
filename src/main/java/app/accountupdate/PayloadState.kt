package app.accountupdate

/**
 * The state of a payload that loads.
 */
sealed class PayloadState {

    /**
     * The state before anything loads.
     */
    data object Uninitialized : PayloadState()
}
