package app.accountupdate

import android.os.Bundle
import ce.a_2
import com.stripe.android.financialconnections.model.FinancialConnectionsSessionManifest
import Yd.f_2

/**
 * @param referrer The pane that the account update screen was launched from
 */
data class AccountUpdateRequiredState(val referrer: FinancialConnectionsSessionManifest.Pane, val payload: a_2 = a_2.d_2.c) {

    /**
     * Throws when the bundle holds no referrer. The payload keeps its default.
     */
    constructor(bundle: Bundle) : this(
        referrer = f_2.g.a(bundle)!!,
    )
}
