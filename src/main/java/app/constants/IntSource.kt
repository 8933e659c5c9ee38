/*
 * Hands out IntConstants built from the numbers 1 to 13, one function per number.
 */
package app.constants

/**
 * Thirteen distinct constants, ascending from first to thirteenth.
 */
object IntSource {
    /**
     * The number passed matches the function's position, so first() passes 1 and thirteenth()
     * passes 13.
     */
    fun first() = IntConstants(1)
    fun second() = IntConstants(2)
    fun third() = IntConstants(3)
    fun fourth() = IntConstants(4)
    fun fifth() = IntConstants(5)
    fun sixth() = IntConstants(6)
    fun seventh() = IntConstants(7)
    fun eighth() = IntConstants(8)
    fun ninth() = IntConstants(9)
    fun tenth() = IntConstants(10)
    fun eleventh() = IntConstants(11)
    fun twelfth() = IntConstants(12)
    fun thirteenth() = IntConstants(13)
}
