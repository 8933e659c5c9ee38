/*
 * Reports whether the app currently holds READ_CONTACTS, checked through the given context on
 * every call.
 */
package permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

object ContactPermissions {
    fun canRead(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
}
