package app.gl

import app.eglcore.EglCore
import app.eglsurface.EglSurface
import app.eglsurface.EglSurfaces

abstract class EglSurfaceBase(
    eglCore: EglCore,
    eglSurface: EglSurface,
) {

    /**
     * -1 marks the size as not yet known.
     */
    private var cachedWidth = -1
    private var cachedHeight = -1

    /**
     * EGL surface.
     */
    var eglSurface: EglSurface

    /**
     * EGL core.
     */
    var eglCore: EglCore

    /**
     * Stores the core and the surface.
     */
    init {
        this.eglSurface = eglSurface
        this.eglCore = eglCore
    }

    /**
     * Makes current EGL surface.
     */
    fun makeCurrent() {
        eglCore.makeCurrent(eglSurface)
    }

    /**
     * Releases EGL surface.
     */
    open fun release() {
        eglCore.releaseSurface(eglSurface)
        // The handle is replaced so later makeCurrent or setPresentationTime calls never reuse the
        // released surface.
        eglSurface = EglSurfaces.noSurface()

        // The size goes back to unknown with the surface.
        cachedWidth = -1
        cachedHeight = -1
    }

    /**
     * Sets presentation time stamp.
     */
    fun setPresentationTime(presentationTimeNsecs: Long) {
        eglCore.setPresentationTime(eglSurface, presentationTimeNsecs)
    }
}
