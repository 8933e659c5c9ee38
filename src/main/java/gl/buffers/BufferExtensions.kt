/*
 * Adds a consume extension to java.nio.Buffer whose body does nothing.
 */
package gl.buffers

import java.nio.Buffer

fun Buffer.consume() {
    // No-op.
}
