package app.contacts

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import contacts.ContactLoader
import java.util.concurrent.ExecutorService
import models.Contact
import permissions.ContactPermissions

// Launches the system contact-picker activity (`ACTION_PICK`) and replies with
// the picked contact; its fields are loaded when the caller requests properties.
class ContactPickerHandler(
    context: Context,
    executor: ExecutorService,
) : BaseContactsHandler(context, executor) {

  internal var pendingResult: MethodChannel.Result? = null

  internal var selectedProperties: Set<String> = emptySet()

  private var activityBinding: ActivityPluginBinding? = null

  // Derived from this instance's identity hash once an activity binding is set.
  var requestCode: Int = 0

  override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
    val activity = activityBinding?.activity
    if (activity == null) {
      sendError(result, "No activity available")
      return
    }

    // An earlier request still waiting is answered as cancelled; this one takes the next result.
    pendingResult?.let { sendSuccess(it, null) }
    pendingResult = result
    // Entries that aren't strings are dropped. A missing list becomes an empty set, which means
    // only the ID and display name are returned.
    val propertyNames = call.argument<List<*>>("properties")?.filterIsInstance<String>()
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
    sendSuccess(result, null)
  }

  private fun fetchContactDetails(
      result: MethodChannel.Result,
      contactId: String,
      contactUri: Uri,
      properties: Set<String>,
  ) {
    // Without requested properties only the ID and display name are returned.
    if (properties.isEmpty()) {
      // This path does no READ_CONTACTS check. If the name query fails, the display name is null.
      sendSuccess(result, Contact(contactId, getDisplayName(contactUri)).toMap())
      return
    }
    // Detailed fields need READ_CONTACTS.
    if (!ContactPermissions.canRead(context)) {
      sendError(
          result,
          "showPicker(properties: …) requires READ_CONTACTS on Android. Grant the permission " +
              "or call showPicker() without properties."
      )
      return
    }
    // Falls back to a contact holding only the ID when nothing is loaded.
    val resolved =
        ContactLoader.getContact(context.contentResolver, contactId, properties, null, null)
            ?: Contact(contactId)

    sendSuccess(result, resolved.toMap())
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

  fun setActivityBinding(binding: ActivityPluginBinding?) {
    activityBinding = binding
    if (binding != null) {
      // Masked to the low 16 bits, so it falls in 0..65535. Different handlers can collide on the
      // same code.
      requestCode = System.identityHashCode(this) and 0xFFFF
      binding.addActivityResultListener { code, resultCode, data ->
        if (code != requestCode) return@addActivityResultListener false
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
