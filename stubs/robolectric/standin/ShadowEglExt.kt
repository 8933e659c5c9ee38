// Stands in for the GPU's EGL driver, for tests only.
package standin

import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * Records the last presentation time handed to each surface.
 */
@Implements(EGLExt::class)
class ShadowEglExt {

    companion object {
        private val presentationTimes = HashMap<EGLSurface?, Long>()

        /**
         * The last presentation time handed to [surface], or null when none was.
         */
        fun presentationTime(surface: EGLSurface?): Long? = presentationTimes[surface]

        @JvmStatic
        @Implementation
        fun eglPresentationTimeANDROID(display: EGLDisplay?, surface: EGLSurface?, time: Long): Boolean {
            // Always returns true, whereas the driver returns false for a surface that is not
            // valid.
            presentationTimes[surface] = time
            return true
        }

        @JvmStatic
        @Resetter
        fun reset() {
            presentationTimes.clear()
        }
    }
}
