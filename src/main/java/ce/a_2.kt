package ce

/**
 * The state of a payload that loads.
 */
sealed class a_2 {

    object d_2 {
        /**
         * The state before anything loads.
         */
        val c: a_2 = Uninitialized
    }

    private data object Uninitialized : a_2()
}
