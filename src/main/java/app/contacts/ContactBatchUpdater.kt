/*
 * Updates a list of contacts in the Android contacts provider for one method-channel call. Every
 * given ID is checked for raw contacts and a loadable stored version before anything is written.
 * Operations built from each original and its update are pooled and flushed in chunks bounded by
 * BatchOperations.BATCH_SIZE, with hasError halting work after the first failure. Photo writes and
 * clears run only after all batches apply.
 */
package app.contacts

import accounts.AccountKey
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.os.RemoteException
import android.provider.ContactsContract
import contacts.ContactLoader
import contacts.ContactPhotoWriter
import contacts.GroupMembership
import contacts.RawContactsBuilder
import contacts.RawContactsRepository
import models.Contact
import java.io.IOException
import java.util.concurrent.ExecutorService

class ContactBatchUpdater(
    context: Context,
    executor: ExecutorService
) : BaseContactsHandler(context, executor) {

    @Throws(OperationApplicationException::class, RemoteException::class, IOException::class)
    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        // The !! throws if the call carries no contacts argument; an empty list reaches the ID
        // check below and replies success.
        val contactMaps = call.argument<List<Map<String, Any>>>("contacts")!!
        val resolver = context.contentResolver

        val contacts = contactMaps.map {
            Contact.fromMap(it)
        }

        // Collect contact IDs
        val contactIds = contacts.mapNotNull { it.id }
        // Contacts without an ID are dropped from contactIds, so a list where none has one replies
        // success without touching the provider.
        if (contactIds.isEmpty()) {
            sendSuccess(result, null)
            return
        }

        val groupIds = GroupMembership.getGroupMembership(contacts)
        val rawContactMap = RawContactsRepository.getRawContactsMap(resolver, contactIds)

        // Example: IDs [3, 7] with a map holding only 3 -> [11] gives missing [7], so nothing is
        // written and the error names 7.
        val missing = contactIds.filter { id ->
            !rawContactMap.containsKey(id) || rawContactMap[id]!!.isEmpty()
        }
        if (missing.isNotEmpty()) {
            sendError(result, "No raw contacts found for contact(s): ${missing.joinToString(", ")}")
            return
        }

        val preloaded = ContactLoader.getContactsByIds(
            contentResolver = resolver,
            contactIds = contactIds,
            properties = groupIds,
            rawContactIdsMap = rawContactMap
        )

        val missingContacts = contactIds.filterNot { preloaded.containsKey(it) }
        if (missingContacts.isNotEmpty()) {
            sendError(result, "Contact(s) not found: ${missingContacts.joinToString(", ")}")
            return
        }

        var batchOps = arrayListOf<ContentProviderOperation>()
        val pendingPhotoWrites = mutableListOf<Pair<Long, ByteArray>>()
        val pendingPhotoClears = mutableListOf<Pair<Long, List<Long>>>()

        var hasError = false

        // Flushes pooled operations and starts a fresh list; on failure it replies once and sets
        // hasError, and batches from earlier flushes stay applied.
        fun applyBatch() {
            if (batchOps.isNotEmpty() && !hasError) {
                try {
                    BatchOperations.applyInBatches(resolver, ContactsContract.AUTHORITY, batchOps)
                } catch (e: Exception) {
                    sendError(result, "Failed to apply batch: ${e.message}")
                    hasError = true
                }
                batchOps = arrayListOf()
            }
        }

        // Read once before the loop and handed to every ensureRawContactId call through the
        // lambda, so the query runs even if no contact needs it.
        val accountKey = RawContactsRepository.getDefaultAccount(resolver)
        fun getDefaultAccount(): AccountKey {
            return accountKey
        }

        for (contact in contacts) {
            if (hasError) return

            // A contact without an ID, mixed with ones that have IDs, passes the earlier checks
            // and stops the loop here, so operations still pooled are never applied.
            val contactId = contact.id ?: run {
                sendError(result, "Contact ID is required for update")
                hasError = true
                return
            }

            val rawContactIds = rawContactMap[contactId]!!
            val originalContact = preloaded[contactId]!!

            val targetRawId = RawContactsRepository.ensureRawContactId(
                resolver = resolver,
                contact = originalContact,
                contactDbId = contactId,
                rawContactIds = rawContactIds
            ) {
                getDefaultAccount()
            }

            val ops = RawContactsBuilder.buildOperations(
                resolver = resolver,
                original = originalContact,
                updated = contact,
                groupMembership = groupIds,
                rawContactId = targetRawId
            )

            // Insert safely into batches
            if (batchOps.isNotEmpty() && batchOps.size + ops.size > BatchOperations.BATCH_SIZE) {
                // Flushing before adding keeps a chunk within BATCH_SIZE, while the isNotEmpty
                // guard still admits one contact whose ops alone exceed it; with 80 pending, 30
                // new and a limit under 110, the 80 go first.
                applyBatch()
                if (hasError) return
            }

            batchOps.addAll(ops)

            // Defer photo writes and clears until the batches are applied.
            val updatedPhoto = contact.photo?.fullPhoto ?: contact.photo?.thumbnail
            val originalPhoto = originalContact.photo?.fullPhoto ?: originalContact.photo?.thumbnail
            when {
                updatedPhoto != null -> pendingPhotoWrites += targetRawId to updatedPhoto
                // With no new photo, an existing photo of either size is cleared across all of the
                // contact's raw contacts.
                originalPhoto != null -> pendingPhotoClears += contactId.toLong() to rawContactIds
            }
        }

        // Apply final batch
        applyBatch()
        if (hasError) return

        // Apply deferred Photo Updates
        pendingPhotoWrites.forEach { (targetRawId, data) ->
            ContactPhotoWriter.writePhoto(resolver, targetRawId, data)
        }
        pendingPhotoClears.forEach { (contactId, ids) ->
            ContactPhotoWriter.clearPhotos(resolver, contactId, ids)
        }

        sendSuccess(result, null)
    }

}
