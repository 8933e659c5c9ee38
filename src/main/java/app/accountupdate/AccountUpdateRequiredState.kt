package app.accountupdate

import android.os.Bundle
import com.stripe.android.financialconnections.model.FinancialConnectionsSessionManifest

/**
 * @param referrer The pane that the account update screen was launched from
 */
data class AccountUpdateRequiredState(val referrer: FinancialConnectionsSessionManifest.Pane, val payload: PayloadState = PayloadState.Uninitialized) {

    /**
     * Throws when the bundle holds no referrer. The payload keeps its default.
     */
    constructor(bundle: Bundle) : this(
        referrer = ScreenArguments.referrer(bundle)!!,
    )
}
