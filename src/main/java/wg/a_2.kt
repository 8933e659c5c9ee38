package wg

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

object a_2 {
    /**
     * Returns the Activity [context] is or wraps, unwrapping ContextWrappers; null when there is none.
     */
    fun a(context: Context): Activity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
