/*
 * Pairs a MotionEvent with start and end times and an action code, as a TouchSource.
 */
package app.touch

import android.view.MotionEvent

class TouchEvent(
        val startTime: Long,
        val endTime: Long,
        val action: Int,
        val event: MotionEvent
) : TouchSource
