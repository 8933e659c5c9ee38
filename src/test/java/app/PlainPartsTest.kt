/*
 * Plain JVM tests of a float buffer helper, the ordering of a set of int constants, and an error
 * result wrapper.
 */
package app

import app.constants.IntConstants
import app.link.compose.ErrorResult
import app.link.compose.ErrorResultWrapper
import gl.buffers.allocateFloatBuffer
import gl.buffers.consume
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteOrder

class PlainPartsTest {
    @Test
    fun floatBufferIsDirectNativeAndConsumeLeavesItAlone() {
        val buffer = allocateFloatBuffer(6)
        // Six floats of four bytes each take 24 bytes.
        assertEquals(24, buffer.capacity() * Float.SIZE_BYTES)
        assertTrue(buffer.isDirect)
        assertEquals(ByteOrder.nativeOrder(), buffer.order())
        buffer.put(floatArrayOf(1f, 2f, 3f, 4f, 5f, 6f)).position(2).limit(5)
        buffer.consume()
        // consume keeps the position 2 and limit 5 that were set before it.
        assertEquals(2, buffer.position())
        assertEquals(5, buffer.limit())
        // A cleared duplicate reads all six floats, showing the contents are unchanged.
        assertEquals((1..6).map { it.toFloat() }, buffer.duplicate().apply { clear() }.let { all -> (0 until 6).map { all.get(it) } })
    }

    @Test
    fun intConstantsAreThirteenDistinctInOrder() {
        val values = with(IntConstants) {
            listOf(first, second, third, fourth, fifth, sixth, seventh, eighth, ninth, tenth, eleventh, twelfth, thirteenth)
        }.map { it.value }
        assertEquals(13, values.toSet().size)
        // Sorting must leave the list as it is, so first through thirteenth are strictly
        // ascending.
        assertEquals(values.sorted(), values)
    }

    @Test
    fun errorResultWrapperHoldsTheError() {
        val error = IllegalStateException("boom")
        val result: ErrorResult = ErrorResultWrapper(error)
        assertSame(error, result.error)
    }
}
