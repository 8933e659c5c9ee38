/*
 * Exposes the four MotionEvent action constants through encodeAction, which returns its input
 * unchanged, so each value equals the platform constant.
 */
package app.touch

import android.view.MotionEvent

object TouchActions {
    private fun encodeAction(action: Int): Int {
        return action
    }

    val ACTION_DOWN = encodeAction(MotionEvent.ACTION_DOWN)
    val ACTION_MOVE = encodeAction(MotionEvent.ACTION_MOVE)
    val ACTION_UP = encodeAction(MotionEvent.ACTION_UP)
    val ACTION_CANCEL = encodeAction(MotionEvent.ACTION_CANCEL)
}
