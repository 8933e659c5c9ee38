/*
 * Inserts a layer between EglSurfaceBase and its subclasses that carries a private class-level tag
 * string.
 */
package app.gl

import app.eglcore.EglCore
import app.eglsurface.EglSurface

abstract class TaggedEglSurface(
    eglCore: EglCore,
    eglSurface: EglSurface
) : EglSurfaceBase(eglCore, eglSurface) {

    companion object {

        private val tag: String = EglSurface::class.java.simpleName
    }
}
