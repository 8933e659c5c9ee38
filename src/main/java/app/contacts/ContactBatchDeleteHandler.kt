/*
 * Deletes raw contacts in bulk for a Flutter method call. dispatch reads the string ids and splits
 * them with BatchOperations.forEachChunk. Each chunk removes every raw contact whose CONTACT_ID is
 * in it. An empty list replies success at once, and any exception becomes an error reply; chunks
 * already deleted stay deleted.
 */
package app.contacts

import android.content.ContentResolver
import android.content.Context
import android.provider.ContactsContract
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class ContactBatchDeleteHandler(
    context: Context,
    executor: ExecutorService
) : BaseContactsHandler(context, executor) {

    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        // Non-string entries are dropped silently, and a missing "ids" argument throws through the
        // !! before any reply is sent.
        val ids = call.argument<Iterable<*>>("ids")!!.filterIsInstance<String>()

        if (ids.isEmpty()) {
            sendSuccess(result, null)
            return
        }

        val resolver = context.contentResolver
        
        try {
            BatchOperations.forEachChunk(ids) { batch ->
                deleteRawContacts(resolver, batch)
            }
            sendSuccess(result, null)
        } catch (e: Exception) {
            sendError(result, "Failed to delete contacts: ${e.message}")
        }
    }

    companion object {
        private fun deleteRawContacts(resolver: ContentResolver, contactIds: List<String>) {
            // There is one placeholder per id, so three ids give "contact_id IN (?,?,?)", and the
            // ids are bound from the array rather than spliced into the SQL.
            val selection = "${ContactsContract.RawContacts.CONTACT_ID} IN (${contactIds.joinToString(",") { "?" }})"
            resolver.delete(
                ContactsContract.RawContacts.CONTENT_URI,
                selection,
                contactIds.toTypedArray()
            )
        }
    }
}
