package app.contacts

import Wg.c_2
import ah.i_2
import ah.j_2.d_2
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import app.contacts2.BaseContactsHandler
import contacts.ContactLoader
import java.util.concurrent.ExecutorService
import model.Contact
import permissions.ContactPermissions

// Launches the system contact-picker activity (`ACTION_PICK`) and replies with
// the picked contact; its fields are loaded when the caller requests properties.
class ContactPickerHandler(
    context: Context,
    executor: ExecutorService,
) : BaseContactsHandler(context, executor) {

  internal var pendingResult: d_2? = null

  internal var selectedProperties: Set<String> = emptySet()

  private var activityBinding: c_2? = null

  // Derived from this instance's identity hash once an activity binding is set.
  var requestCode: Int = 0

  override fun dispatch(call: i_2, result: d_2) {
    val activity = activityBinding?.j()
    if (activity == null) {
      result.sendError("No activity available")
      return
    }

    pendingResult = result
    // Entries that aren't strings are dropped. A missing list becomes an empty set, which means
    // only the ID and display name are returned.
    val propertyNames = call.a<List<*>>("properties")?.filterIsInstance<String>()
    selectedProperties = propertyNames?.toSet().orEmpty()
    // The activity is started from the main thread.
    mainHandler.post { launchPicker(activity, this) }
  }

  private fun handlePickerResult(resultCode: Int, data: Intent?) {
    val result = pendingResult ?: return
    // The properties are captured before clearing, because the executor task reads them after this
    // handler is reset for the next call.
    val properties = selectedProperties
    // Cleared before replying, so a repeated result finds nothing pending.
    pendingResult = null
    selectedProperties = emptySet()

    val contactUri = data?.data
    if (resultCode == Activity.RESULT_OK && contactUri != null) {
      val contactId = ContentUris.parseId(contactUri).toString()
      // Reading the contact uses the ContentResolver, so it runs on the executor.
      executor.execute { fetchContactDetails(result, contactId, contactUri, properties) }
      return
    }

    // Cancelled, or no contact URI: reply with null.
    result.sendSuccess(null)
  }

  private fun fetchContactDetails(
      result: d_2,
      contactId: String,
      contactUri: Uri,
      properties: Set<String>,
  ) {
    // Without requested properties only the ID and display name are returned.
    if (properties.isEmpty()) {
      // This path does no READ_CONTACTS check. If the name query fails, the display name is null.
      result.sendSuccess(Contact(contactId, getDisplayName(contactUri)).toMap())
      return
    }
    // Detailed fields need READ_CONTACTS.
    if (!ContactPermissions.canRead(context)) {
      result.sendError(
          "showPicker(properties: …) requires READ_CONTACTS on Android. Grant the permission " +
              "or call showPicker() without properties."
      )
      return
    }
    // Falls back to a contact holding only the ID when nothing is loaded.
    val resolved =
        ContactLoader.loadContact(context.contentResolver, contactId, properties, null, null)
            ?: Contact(contactId)

    result.sendSuccess(resolved.toMap())
  }

  // Display name of the picked contact, or null when it can't be read.
  internal fun getDisplayName(contactUri: Uri): String? =
      runCatching {
            // runCatching turns any query exception into a null name instead of failing the reply.
            context.contentResolver.query(
                contactUri,
                arrayOf(ContactsContract.Contacts.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
              if (cursor.moveToFirst()) cursor.getString(0) else null
            }
          }
          .getOrNull()

  fun setActivityBinding(binding: c_2?) {
    activityBinding = binding
    if (binding != null) {
      // Masked to the low 16 bits, so it falls in 0..65535. Different handlers can collide on the
      // same code.
      requestCode = System.identityHashCode(this) and 0xFFFF
      binding.c { code, resultCode, data ->
        if (code != requestCode) return@c false
        handlePickerResult(resultCode, data)
        true
      }
    }
  }

  companion object {
    internal fun launchPicker(activity: Activity, handler: ContactPickerHandler) =
        activity.startActivityForResult(
            Intent(Intent.ACTION_PICK).apply { type = ContactsContract.Contacts.CONTENT_TYPE },
            handler.requestCode,
        )
  }
}
