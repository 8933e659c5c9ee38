/*
 * Walks a Context's chain of base contexts to find the Activity behind it.
 */
package app.link.compose

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

object ActivityFinder {
    /**
     * Returns the Activity [context] is or wraps, unwrapping ContextWrappers; null when there is none.
     */
    fun findActivity(context: Context): Activity? {
        var current: Context? = context
        // An Activity is itself a ContextWrapper, so the check inside the loop finds it. A context
        // that wraps nothing ends the walk with null.
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
