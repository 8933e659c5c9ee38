package app.link.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.stripe.android.link.LinkActivity

@Composable
fun parentActivity(): LinkActivity {
    // The cast throws ClassCastException unless the resolved activity is a LinkActivity.
    return wg.a_2.a(LocalContext.current) as LinkActivity
}
