package app.eglsurface

import android.opengl.EGLSurface

/**
 * Wraps an EGL surface. The handle is nullable because EGL_NO_SURFACE may be null.
 */
class EglSurface(val handle: EGLSurface?)
