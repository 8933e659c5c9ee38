package Yd

import android.os.Bundle
import com.stripe.android.financialconnections.model.FinancialConnectionsSessionManifest.Pane

/**
 * The referrer pane a screen's arguments Bundle holds, stored by name.
 */
class f_2 private constructor() {

    companion object g {
        private const val KEY_REFERRER = "referrer"

        /**
         * Returns the referrer pane [bundle] holds, or null when it holds none.
         */
        fun a(bundle: Bundle): Pane? = bundle.getString(KEY_REFERRER)?.let(Pane::valueOf)

    }
}
