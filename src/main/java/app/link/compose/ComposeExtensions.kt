/*
 * Gives composables the LinkActivity that hosts them, found from the composition's LocalContext.
 */
package app.link.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.stripe.android.link.LinkActivity

/**
 * When no activity is found, the cast fails as well, with NullPointerException.
 */
@Composable
fun parentActivity(): LinkActivity {
    // The cast throws ClassCastException unless the resolved activity is a LinkActivity.
    return ActivityFinder.findActivity(LocalContext.current) as LinkActivity
}
