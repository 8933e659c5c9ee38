/*
 * Wraps an Int in an inline value class and exposes thirteen named instances through the
 * companion. Each property has only a getter that calls the matching IntSource function, so every
 * read goes back to IntSource rather than returning a stored value.
 */
package app.constants

@JvmInline
value class IntConstants(val value: Int) {

    companion object {

        val first: IntConstants
            get() = IntSource.first()

        val second: IntConstants
            get() = IntSource.second()

        val third: IntConstants
            get() = IntSource.third()

        val fourth: IntConstants
            get() = IntSource.fourth()

        val fifth: IntConstants
            get() = IntSource.fifth()

        val sixth: IntConstants
            get() = IntSource.sixth()

        val seventh: IntConstants
            get() = IntSource.seventh()

        val eighth: IntConstants
            get() = IntSource.eighth()

        val ninth: IntConstants
            get() = IntSource.ninth()

        val tenth: IntConstants
            get() = IntSource.tenth()

        val eleventh: IntConstants
            get() = IntSource.eleventh()

        val twelfth: IntConstants
            get() = IntSource.twelfth()

        val thirteenth: IntConstants
            get() = IntSource.thirteenth()
    }
}
