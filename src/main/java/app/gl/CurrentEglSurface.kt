package app.gl

import app.eglcore.EglCore
import app.eglsurface.EglSurface

abstract class CurrentEglSurface(
    eglCore: EglCore,
    eglSurface: EglSurface
) : TaggedEglSurface(eglCore, eglSurface) {

    /**
     * Returns `TRUE` if EGL surface is currently active.
     */
    val isCurrent: Boolean
        get() {
            // The state is asked of the EGL core on every read, so it is never stale.
            return eglCore.isCurrent(eglSurface)
        }
}
