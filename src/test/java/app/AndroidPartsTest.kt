/*
 * Robolectric tests of small Android-facing parts: a touch event wrapper and its action constants,
 * a cache file factory, a state built from a Bundle, and the lookup of the enclosing activity from
 * the composition's context. Each test builds its part directly and checks only the values it
 * holds or the exception it throws.
 */
package app

import android.app.Activity
import android.content.ContextWrapper
import android.os.Bundle
import android.view.MotionEvent
import androidx.compose.ui.platform.LocalContext
import app.accountupdate.AccountUpdateRequiredState
import app.accountupdate.PayloadState
import app.files.TempFileFactory
import app.link.compose.parentActivity
import app.touch.TouchActions
import app.touch.TouchEvent
import app.touch.TouchSource
import com.stripe.android.financialconnections.model.FinancialConnectionsSessionManifest.Pane
import com.stripe.android.link.LinkActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidPartsTest {
    @Test
    fun touchEventPairsMotionEventWithTimesAndAction() {
        // The down time 10 and event time 20 match the start and end times given to TouchEvent.
        val motion = MotionEvent.obtain(10L, 20L, MotionEvent.ACTION_MOVE, 1f, 2f, 0)
        val event: TouchSource = TouchEvent(10L, 20L, TouchActions.ACTION_MOVE, motion)
        event as TouchEvent
        assertEquals(listOf(10L, 20L), listOf(event.startTime, event.endTime))
        assertEquals(MotionEvent.ACTION_MOVE, event.action)
        assertSame(motion, event.event)
        // TouchActions must hold the same codes as MotionEvent's down, move, up and cancel
        // actions.
        assertEquals(
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL),
            with(TouchActions) { listOf(ACTION_DOWN, ACTION_MOVE, ACTION_UP, ACTION_CANCEL) }
        )
    }

    @Test
    fun newCacheFileIsANewPathInTheCacheDir() {
        val context = RuntimeEnvironment.getApplication()
        val one = TempFileFactory.newCacheFile(context)
        val two = TempFileFactory.newCacheFile(context)
        assertNotEquals(one, two)
        assertEquals(listOf(context.cacheDir, context.cacheDir), listOf(one.parentFile, two.parentFile))
        // newCacheFile only names a fresh file in the cache directory; it creates neither file.
        assertFalse(one.exists() || two.exists())
    }

    @Test
    fun accountUpdateStateReadsReferrerAndNeedsOne() {
        val state = AccountUpdateRequiredState(Bundle().apply { putString("referrer", Pane.ACCOUNT_PICKER.name) })
        assertEquals(Pane.ACCOUNT_PICKER, state.referrer)
        assertSame(PayloadState.Uninitialized, state.payload)
        // A Bundle without "referrer" makes the constructor throw NullPointerException.
        assertThrows(NullPointerException::class.java) { AccountUpdateRequiredState(Bundle()) }
    }

    @Test
    fun parentActivityUnwrapsToLinkActivityOnly() {
        val link = Robolectric.buildActivity(LinkActivity::class.java).setup().get()
        // The LinkActivity sits behind a ContextWrapper, so parentActivity must unwrap the wrapper
        // to find it.
        LocalContext.current = ContextWrapper(link)
        assertSame(link, parentActivity())
        LocalContext.current = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Any other activity makes parentActivity throw ClassCastException instead of returning
        // it.
        assertThrows(ClassCastException::class.java) { parentActivity() }
    }
}
