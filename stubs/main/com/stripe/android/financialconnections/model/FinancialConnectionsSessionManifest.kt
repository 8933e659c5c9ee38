// Stands in for the financial-connections SDK's session manifest, served only as Android archives.
package com.stripe.android.financialconnections.model

class FinancialConnectionsSessionManifest {
    /**
     * Only four panes here; the SDK's Pane enum has many more.
     */
    enum class Pane { CONSENT, INSTITUTION_PICKER, ACCOUNT_PICKER, SUCCESS }
}
