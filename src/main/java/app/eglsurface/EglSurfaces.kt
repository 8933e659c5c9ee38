/*
 * Gives an EglSurface wrapping EGL_NO_SURFACE, for places without a real surface.
 */
package app.eglsurface

import android.opengl.EGL14

object EglSurfaces {
    /**
     * Stands for no surface, e.g. in place of a released one.
     */
    fun noSurface(): EglSurface = EglSurface(EGL14.EGL_NO_SURFACE)
}
