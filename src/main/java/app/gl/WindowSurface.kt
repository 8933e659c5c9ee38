/*
 * Wraps an Android Surface in an EGL window surface; release frees the EGL side, and also the
 * Surface when ownsSurface is set.
 */
package app.gl

import android.view.Surface
import app.eglcore.EglCore

open class WindowSurface(
    eglCore: EglCore,
    surface: Surface,
    private val ownsSurface: Boolean
) : CurrentEglSurface(eglCore, eglCore.createSurface(surface)) {

    private var surface: Surface? = surface

    override fun release() {
        super.release()

        if (ownsSurface) {
            surface?.release()
            surface = null
        }
    }
}
