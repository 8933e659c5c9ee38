// Stands in for the GPU's EGL driver, for tests only.
package standin

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowEGL14
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Robolectric's EGL14 shadow, plus window surfaces with distinct handles, a memory of what
 * eglMakeCurrent made current and of the surfaces destroyed; as on a driver, a destroyed surface
 * stays current until another is made current. Methods the superclass already declares take other names, bound by
 * methodName, since Kotlin refuses to hide a static method.
 */
@Implements(EGL14::class)
class ShadowEgl14 : ShadowEGL14() {

    companion object {
        /**
         * This state is shared by every thread, whereas EGL keeps the current context and surfaces
         * separately for each thread.
         */
        private var nextHandle = 100L
        private var draw: EGLSurface? = null
        private var read: EGLSurface? = null
        private var context: EGLContext? = null
        private val destroyed = mutableSetOf<EGLSurface?>()

        fun isDestroyed(surface: EGLSurface?): Boolean = surface in destroyed

        @JvmStatic
        @Implementation(methodName = "eglCreateWindowSurface")
        fun createWindowSurface(
            display: EGLDisplay?, config: EGLConfig?, win: Any?, attributes: IntArray?, offset: Int
        ): EGLSurface = ReflectionHelpers.callConstructor(
            EGLSurface::class.java, ClassParameter.from(Long::class.javaPrimitiveType, nextHandle++)
        )

        @JvmStatic
        @Implementation(methodName = "eglMakeCurrent")
        fun makeCurrent(display: EGLDisplay?, draw: EGLSurface?, read: EGLSurface?, context: EGLContext?): Boolean {
            // Accepts any surfaces and context and always returns true, whereas the driver fails
            // on an invalid combination.
            this.draw = draw
            this.read = read
            this.context = context
            return true
        }

        @JvmStatic
        @Implementation
        fun eglGetCurrentSurface(readdraw: Int): EGLSurface? = if (readdraw == EGL14.EGL_READ) read else draw

        @JvmStatic
        @Implementation(methodName = "eglGetCurrentContext")
        fun currentContext(): EGLContext? = context

        @JvmStatic
        @Implementation
        fun eglDestroySurface(display: EGLDisplay?, surface: EGLSurface?): Boolean {
            destroyed += surface
            return true
        }

        @JvmStatic
        @Resetter
        fun reset() {
            draw = null
            read = null
            context = null
            destroyed.clear()
        }
    }
}
