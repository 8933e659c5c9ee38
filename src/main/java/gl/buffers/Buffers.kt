/*
 * Allocates direct NIO buffers in native byte order with the limit at full capacity; float buffers
 * take four bytes per float.
 */
package gl.buffers

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

fun allocateByteBuffer(capacityBytes: Int): ByteBuffer = ByteBuffer.allocateDirect(capacityBytes)
    .apply {
        order(ByteOrder.nativeOrder())
        limit(capacity())
    }

fun allocateFloatBuffer(capacityFloats: Int): FloatBuffer =
    allocateByteBuffer(capacityFloats * Float.SIZE_BYTES).asFloatBuffer()
