/*
 * Owns one EGL display, one config and one ES 2 context, all set up in the constructor and kept
 * for the object's life. Window surfaces are created against that config, made current with that
 * context and destroyed through the same display, each wrapped in an EglSurface. releaseSurface
 * destroys only the surface and leaves the context and display in place. Every setup step is
 * checked, so a failing EGL call throws IllegalStateException with a short message instead of
 * leaving a half-built core.
 */
package app.eglcore

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.view.Surface
import app.eglsurface.EglSurface

/**
 * An EGL display with an OpenGL ES 2 context on an RGBA8 window config.
 */
class EglCore {

    private val display: EGLDisplay
    private val config: EGLConfig
    private val context: EGLContext

    /**
     * Sets up the display, the config and the context; throws when EGL refuses any of them.
     */
    init {
        // EGL_NO_DISPLAY is checked as well as null because eglGetDisplay reports failure that
        // way.
        val found = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(found != null && found != EGL14.EGL_NO_DISPLAY) { "no EGL display" }
        display = found
        // eglInitialize writes the major version into index 0 and the minor version into index 1
        // of this one array.
        val version = IntArray(2)
        check(EGL14.eglInitialize(display, version, 0, version, 1)) { "eglInitialize failed" }

        // Key and value pairs closed by EGL_NONE: 8 bits per channel, ES 2 renderable, usable for
        // window surfaces.
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_NONE
        )
        // Only one config is asked for, so the first match EGL returns is the one used.
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        val chosen = EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)
        // Both the call's success and a count above zero are needed, since a successful call can
        // match nothing and leave the slot null.
        config = checkNotNull(configs[0].takeIf { chosen && count[0] > 0 }) { "no RGBA8 window config" }

        // Asks for an ES 2 context. EGL_NO_CONTEXT as the share context means it shares objects
        // with no other context.
        val contextAttributes = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        val created = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttributes, 0)
        check(created != null && created != EGL14.EGL_NO_CONTEXT) { "eglCreateContext failed" }
        context = created
    }

    /**
     * Creates an EGL window surface for [surface].
     */
    fun createSurface(surface: Surface): EglSurface {
        // The attribute list holds only its terminator, so the surface gets EGL's defaults.
        val created = EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
        check(created != null && created != EGL14.EGL_NO_SURFACE) { "eglCreateWindowSurface failed" }
        return EglSurface(created)
    }

    /**
     * Makes [surface] current for drawing and reading, with this core's context.
     */
    fun makeCurrent(surface: EglSurface) {
        // The same surface is bound for both drawing and reading.
        check(EGL14.eglMakeCurrent(display, surface.handle, surface.handle, context)) { "eglMakeCurrent failed" }
    }

    /**
     * True when this core's context and [surface] are the current ones.
     */
    fun isCurrent(surface: EglSurface): Boolean =
        context == EGL14.eglGetCurrentContext() && surface.handle == EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)

    /**
     * Destroys the EGL surface.
     */
    fun releaseSurface(surface: EglSurface) {
        EGL14.eglDestroySurface(display, surface.handle)
    }

    /**
     * Hands the presentation time of the next frame on [surface] to EGL.
     */
    fun setPresentationTime(surface: EglSurface, nsecs: Long) {
        // nsecs is a time in nanoseconds, passed to EGL unchanged.
        EGLExt.eglPresentationTimeANDROID(display, surface.handle, nsecs)
    }
}
