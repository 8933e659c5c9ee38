package app.contacts

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import codec.MapConverter
import contacts.RawContactsBuilder
import java.util.concurrent.ExecutorService
import models.Contact

// Opens the system contact editor (`ACTION_INSERT`), prefilled from the call's
// contact map, and replies with the ID of the created contact, or null.
class ContactInsertHandler(
    context: Context,
    executor: ExecutorService,
) : BaseContactsHandler(context, executor) {

  internal var pendingResult: MethodChannel.Result? = null

  private var activityBinding: ActivityPluginBinding? = null

  // Derived from this instance's identity hash once an activity binding is set.
  var requestCode: Int = 0

  override fun dispatch(
      call: MethodCall,
      result: MethodChannel.Result,
  ) {
    val contactMap = call.getMap("contact")
    val contact =
        contactMap?.let { MapConverter.toStringKeyed(it) }?.let { Contact.fromMap(it) }
    val intent =
        Intent(Intent.ACTION_INSERT).apply {
          type = ContactsContract.Contacts.CONTENT_TYPE
          if (contact != null) {
            val data = RawContactsBuilder.toContentValues(contact)
            // An empty list is not attached, so the editor opens blank.
            if (data.isNotEmpty()) {
              putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data)
            }
          }
        }

    val activity = activityBinding?.activity
    if (activity == null) {
      sendError(result, "No activity available")
      return
    }

    // An earlier request still waiting is answered as cancelled; this one takes the next result.
    pendingResult?.let { sendSuccess(it, null) }
    pendingResult = result
    // The activity is started from the main thread.
    mainHandler.post { startInsertActivity(activity, intent, this) }
  }

  internal fun handleInsertResult(
      resultCode: Int,
      data: Intent?,
  ) {
    val result = pendingResult ?: return
    // Cleared before replying, so a repeated result for this code finds nothing pending and
    // replies only once.
    pendingResult = null

    val createdUri = data?.data
    if (resultCode == Activity.RESULT_OK && createdUri != null) {
      // The created contact's URI ends in its numeric ID. For example, `.../contacts/42` replies
      // "42".
      sendSuccess(result, ContentUris.parseId(createdUri).toString())
      return
    }

    // Cancelled, or no URI of a created contact: reply with null.
    sendSuccess(result, null)
  }

  fun setActivityBinding(binding: ActivityPluginBinding?) {
    activityBinding = binding
    if (binding != null) {
      // Masked to the low 16 bits, so it falls in 0..65535. For example, a hash of 0x12345678
      // gives 0x5678. Two handlers may end up with the same code.
      requestCode = System.identityHashCode(this) and 0xFFFF
      binding.addActivityResultListener { code, resultCode, data ->
        if (code != requestCode) return@addActivityResultListener false
        handleInsertResult(resultCode, data)
        true
      }
    }
  }

  companion object {
    internal fun startInsertActivity(
        activity: Activity,
        intent: Intent,
        handler: ContactInsertHandler,
    ) = activity.startActivityForResult(intent, handler.requestCode)
  }
}
