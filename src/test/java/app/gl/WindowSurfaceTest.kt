/*
 * Checks WindowSurface on an EglCore under Robolectric, with the EGL calls answered by ShadowEgl14
 * and ShadowEglExt. It covers which window is current, whether a presentation time reaches EGL,
 * and what release frees.
 */
package app.gl

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.view.Surface
import app.eglcore.EglCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ShadowEgl14
import standin.ShadowEglExt

@RunWith(RobolectricTestRunner::class)
class WindowSurfaceTest {
    private val core = EglCore()

    private fun window(surface: Surface = Surface(SurfaceTexture(1)), owns: Boolean = false) =
        WindowSurface(core, surface, owns)

    @Test
    fun isCurrentFollowsMakeCurrent() {
        val first = window()
        val second = window()
        assertFalse(first.isCurrent)
        first.makeCurrent()
        assertTrue(first.isCurrent)
        second.makeCurrent()
        // isCurrent has to follow EGL's current surface, not only the window's own last
        // makeCurrent call.
        assertFalse(first.isCurrent)
    }

    @Test
    fun presentationTimeReachesEgl() {
        val window = window()
        window.setPresentationTime(123_456L)
        // The shadow records the time for each surface handle, which is read back through the
        // window's eglSurface.
        assertEquals(123_456L, ShadowEglExt.presentationTime(window.eglSurface.handle))
    }

    @Test
    fun releaseDestroysEglSurfaceAndOnlyAnOwnedSurface() {
        val owned = Surface(SurfaceTexture(1))
        val kept = Surface(SurfaceTexture(1))
        val ownedWindow = window(owned, owns = true)
        val keptWindow = window(kept)
        val handle = ownedWindow.eglSurface.handle
        ownedWindow.release()
        keptWindow.release()
        // Both EGL surfaces are released, but only the window made with owns = true invalidates
        // its Surface.
        assertTrue(ShadowEgl14.isDestroyed(handle))
        assertEquals(EGL14.EGL_NO_SURFACE, ownedWindow.eglSurface.handle)
        assertFalse(owned.isValid)
        assertTrue(kept.isValid)
    }
}
