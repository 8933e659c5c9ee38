/*
 * Inserts many contacts for one Flutter call and replies with their new contact ids in input
 * order. Each contact's insert operations are built and queued into a pending batch. When the next
 * contact would push the batch past BATCH_SIZE, flushBatch applies it, maps the new raw contact
 * ids to aggregate contact ids, applies follow-up updates, writes photos, and resets the queues.
 * The pending lists and hasError are shared between the loop and the local flushBatch. hasError
 * makes sure the error reply is sent only once and suppresses the success reply.
 */
package app.contacts

import android.content.ContentProviderOperation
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

class ContactBatchHandler(
    context: Context,
    executor: ExecutorService
) : BaseContactsHandler(context, executor) {

    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        val contactsData = call.argument<List<Map<String, Any?>>>("contacts")!!
        val resolver = context.contentResolver
        val contacts = contactsData.map { Contact.fromMap(it) }
        val accountMap = call.argument<Map<String, Any?>>("account")
        val account = AccountKey.fromMap(accountMap) ?: RawContactsRepository.getDefaultAccount(resolver)
        val contactIds = mutableListOf<String>()

        // buildOperations receives canBatch, which only asks BatchOperations.isBatchBoundary about
        // an index.
        val allItemsCanBatch: (Int) -> Boolean = { index -> canBatch(index) }

        // These four lists describe one unflushed batch and must stay aligned: pendingIndices and
        // pendingContacts gain exactly one entry per contact, while pendingOps gains all of that
        // contact's operations.
        var pendingOps = mutableListOf<ContentProviderOperation>()
        var pendingIndices = mutableListOf<Int>()
        var pendingContacts = mutableListOf<Contact>()
        var pendingPhotos = mutableListOf<Pair<Int, ByteArray>>()
        var hasError = false
        
        fun flushBatch() {
            // The function does nothing when the batch is empty or an earlier flush already
            // failed, so the unconditional call after the loop is harmless in both cases.
            if (pendingOps.isEmpty() || hasError) return
            
            val results = BatchOperations.applyInBatchesForResults(resolver, ContactsContract.AUTHORITY, pendingOps)
            // Each stored index points at the result of a contact's first queued operation;
            // parseId reads the trailing raw contact id from that result's uri.
            val rawContactIds = pendingIndices.map { idx -> ContentUris.parseId(results[idx].uri!!) }
            val contactIdMap = mapContactIds(resolver, rawContactIds)
            
            // A single raw contact without a contact id aborts the whole call. The error is
            // reported once and hasError blocks later flushes and the success reply, but
            // operations already applied are not rolled back.
            if (rawContactIds.any { !contactIdMap.containsKey(it) }) {
                val missingCount = rawContactIds.count { !contactIdMap.containsKey(it) }
                sendError(result, "Failed to get contact IDs for $missingCount raw contact(s)")
                hasError = true
                return
            }
            
            // Contacts and raw ids zip by position because both lists were filled once per contact
            // in the same order; mapNotNull skips contacts for which buildUpdate returns null.
            val updateOps = pendingContacts
                .zip(rawContactIds)
                .mapNotNull { (contact, rawId) ->
                    val contactId = contactIdMap[rawId]!!
                    RawContactsBuilder.buildUpdate(contactId, contact)
                }
            BatchOperations.applyInBatches(resolver, ContactsContract.AUTHORITY, updateOps)
            
            // Each photo's stored index selects its raw contact in this batch, and the photo is
            // written against that raw contact id, not the contact id.
            pendingPhotos.forEach { (batchIndex, photoBytes) ->
                ContactPhotoWriter.writePhoto(resolver, rawContactIds[batchIndex], photoBytes)
            }
            
            // Ids accumulate across flushes as strings, so the final reply lists every created
            // contact in input order.
            contactIds.addAll(rawContactIds.map { contactIdMap[it]!!.toString() })
            pendingOps = mutableListOf()
            pendingIndices = mutableListOf()
            pendingPhotos = mutableListOf()
            pendingContacts = mutableListOf()
        }

        // forEach is inline, so this return exits dispatch and skips the final flush and the
        // success reply.
        contacts.forEach { contact ->
            if (hasError) return
            
            // The contact's first operation will sit at this offset in pendingOps, which is passed
            // so the built operations can refer to positions inside the shared batch.
            var currentBatchIndex = pendingOps.size
            var contactOps = RawContactsBuilder.buildOperations(
                contact,
                account,
                currentBatchIndex,
                pendingOps.size,
                allItemsCanBatch
            )
            
            // The check ignores an empty batch, so a single contact larger than BATCH_SIZE is
            // still queued whole. For example, with BATCH_SIZE 500, 480 pending plus 30 new
            // flushes first.
            if (pendingOps.isNotEmpty() && pendingOps.size + contactOps.size > BatchOperations.BATCH_SIZE) {
                flushBatch()
                if (hasError) return
                currentBatchIndex = pendingOps.size
                // The operations are rebuilt because the first build used the pre-flush offset;
                // after the flush pendingOps is empty, so the offset is now 0.
                contactOps = RawContactsBuilder.buildOperations(
                    contact,
                    account,
                    currentBatchIndex,
                    pendingOps.size,
                    allItemsCanBatch
                )
            }
            
            pendingIndices.add(currentBatchIndex)
            pendingOps.addAll(contactOps)
            
            pendingContacts.add(contact)
            
            // The full photo is preferred, and the thumbnail is used only when there is no full
            // photo.
            val photoBytes = contact.photo?.fullPhoto ?: contact.photo?.thumbnail
            if (photoBytes != null) {
                // size - 1 is this contact's position in the batch, which matches its index in
                // rawContactIds inside flushBatch.
                pendingPhotos.add(Pair(pendingContacts.size - 1, photoBytes))
            }
        }
        
        // This flushes the last partial batch; with no contacts nothing is pending and the reply
        // is an empty id list.
        flushBatch()

        if (!hasError) {
            sendSuccess(result, contactIds)
        }
    }

    /**
     * Resolves raw contact ids to contact ids with one IN query. A null cursor or a row with a
     * null column is left out, so callers detect misses by absent keys, and an empty input skips
     * the query.
     */
    private fun mapContactIds(
        resolver: ContentResolver,
        rawContactIds: List<Long>
    ): Map<Long, Long> {
        if (rawContactIds.isEmpty()) return emptyMap()

        val uri = ContactsContract.RawContacts.CONTENT_URI
        // Two raw ids give "_id IN (?,?)", bound from selectionArgs in the same order.
        val selection = "${ContactsContract.RawContacts._ID} IN (${rawContactIds.joinToString(",") { "?" }})"
        val selectionArgs = rawContactIds.map { it.toString() }.toTypedArray()
        val projection = arrayOf(
            ContactsContract.RawContacts._ID,
            ContactsContract.RawContacts.CONTACT_ID
        )

        val cursor = resolver.query(uri, projection, selection, selectionArgs, null)
        return cursor?.use {
            buildList {
                if (it.moveToFirst()) {
                    do {
                        val rawContactId = CursorReader.getLong(it, ContactsContract.RawContacts._ID)
                        val contactId = CursorReader.getLong(it, ContactsContract.RawContacts.CONTACT_ID)
                        if (rawContactId != null && contactId != null) {
                            add(rawContactId to contactId)
                        }
                    } while (it.moveToNext())
                }
            }.toMap()
        } ?: emptyMap()
    }

    companion object {
        private fun canBatch(index: Int): Boolean = BatchOperations.isBatchBoundary(index)
    }
}
