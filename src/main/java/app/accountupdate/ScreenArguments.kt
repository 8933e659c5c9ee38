/*
 * Reads a screen's referrer pane back from its arguments Bundle, where the pane is kept under one
 * key by its constant name.
 */
package app.accountupdate

import android.os.Bundle
import com.stripe.android.financialconnections.model.FinancialConnectionsSessionManifest.Pane

/**
 * The referrer pane a screen's arguments Bundle holds, stored by name.
 */
object ScreenArguments {
    /**
     * Pane.valueOf throws IllegalArgumentException when the stored string names no Pane constant.
     */
    private const val KEY_REFERRER = "referrer"

    /**
     * Returns the referrer pane [bundle] holds, or null when it holds none.
     */
    fun referrer(bundle: Bundle): Pane? = bundle.getString(KEY_REFERRER)?.let(Pane::valueOf)
}
