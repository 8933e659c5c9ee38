// Stands in for Compose UI's LocalContext, not served here; whoever hosts the composition sets current.
package androidx.compose.ui.platform

import android.content.Context

object LocalContext {
    /**
     * A settable field here; in Compose, current is read from the composition.
     */
    lateinit var current: Context
}
