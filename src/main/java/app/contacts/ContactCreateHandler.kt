/*
 * Creates one contact for a Flutter call and replies with its aggregate contact id as a string.
 * The insert operations for the given or default account are applied. The new raw contact id is
 * read from the first result and looked up to find its contact id. Only when that lookup succeeds
 * are the follow-up update and photo write applied; otherwise an error is sent after the insert
 * has already happened.
 */
package app.contacts

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.provider.ContactsContract
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import accounts.AccountKey
import models.Contact
import contacts.ContactPhotoWriter
import contacts.RawContactsBuilder
import contacts.RawContactsRepository
import java.util.concurrent.ExecutorService

class ContactCreateHandler(
    context: Context,
    executor: ExecutorService
) : BaseContactsHandler(context, executor) {

    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        val contactData = call.argument<Map<String, Any?>>("contact")!!
        val contact = Contact.fromMap(contactData)
        
        val accountMap = call.getMap("account")
        // With no usable account in the call, the repository's default account is used instead.
        val account = AccountKey.fromMap(accountMap) ?: run {
            val resolver = context.contentResolver
            RawContactsRepository.getDefaultAccount(resolver)
        }

        val operations = RawContactsBuilder.buildOperations(contact, account)

        val results = BatchOperations.applyInBatchesForResults(
            context.contentResolver,
            ContactsContract.AUTHORITY,
            operations
        )
        // The first operation's result is taken as the raw contact insert, and parseId reads the
        // id from the end of its uri.
        val rawContactId = ContentUris.parseId(results[0].uri!!)
        val contactId = findContactId(context.contentResolver, rawContactId)

        if (contactId != null) {
            // buildUpdate may return null, in which case no second batch is applied.
            val updateOperation = RawContactsBuilder.buildUpdate(contactId, contact)
            if (updateOperation != null) {
                BatchOperations.applyInBatches(
                    context.contentResolver,
                    ContactsContract.AUTHORITY,
                    listOf(updateOperation)
                )
            }
            
            val photoData = contact.photo?.fullPhoto ?: contact.photo?.thumbnail
            if (photoData != null) {
                // The photo is keyed by the raw contact id, not the aggregate id; the full photo
                // wins over the thumbnail.
                ContactPhotoWriter.writePhoto(context.contentResolver, rawContactId, photoData)
            }

            sendSuccess(result, contactId.toString())
        } else {
            sendError(result, "Failed to get contact ID after creation")
        }
    }

    /**
     * Returns null when the cursor is null, no row matches, or CursorReader yields null for
     * CONTACT_ID.
     */
    private fun findContactId(resolver: ContentResolver, rawContactId: Long): Long? {
        val uri = ContactsContract.RawContacts.CONTENT_URI
        val selection = "${ContactsContract.RawContacts._ID} = ?"
        val selectionArgs = arrayOf(rawContactId.toString())
        val projection = arrayOf(ContactsContract.RawContacts.CONTACT_ID)

        val cursor = resolver.query(uri, projection, selection, selectionArgs, null)
        return cursor?.use {
            if (it.moveToFirst()) {
                CursorReader.getLong(it, ContactsContract.RawContacts.CONTACT_ID)
            } else {
                null
            }
        }
    }
}
