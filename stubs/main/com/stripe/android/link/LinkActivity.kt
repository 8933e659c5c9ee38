// Stands in for the payments SDK's Link activity, served only as Android archives.
package com.stripe.android.link

import android.app.Activity

/**
 * Shows nothing here; the SDK's activity hosts the Link flow.
 */
class LinkActivity : Activity()
