/*
 * Updates one contact in the Android contacts provider for a method-channel call. It decodes the
 * map into a Contact, finds its raw contacts, loads the stored version and picks the raw contact
 * to write to, then applies the operations built from the original and updated versions. Photo
 * changes run after those operations, and success is sent last.
 */
package app.contacts

import accounts.AccountKey
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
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

class ContactUpdater(
    context: Context,
    executor: ExecutorService
) : BaseContactsHandler(context, executor) {

    @Throws(OperationApplicationException::class, RemoteException::class, IOException::class)
    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        val contactMap = call.argument<Map<String, Any>>("contact")!!
        val contact = Contact.fromMap(contactMap)
        // An update without an ID gets an error reply and nothing is read or written.
        val contactId = contact.id ?: run {
            sendError(result, "Contact ID is required for update")
            return
        }

        val groupIds = GroupMembership.getGroupMembership(contact)
        val resolver = context.contentResolver
        val rawContactIds = RawContactsRepository.getRawContacts(resolver, contactId)
        // An ID with no raw contacts is rejected before any load or write.
        if (rawContactIds.isEmpty()) {
            sendError(result, "No raw contacts found for contact: $contactId")
            return
        }
        val originalContact =
            ContactLoader.getContact(resolver, contactId, groupIds, null, rawContactIds)
                ?: run {
                    sendError(result, "Contact not found: $contactId")
                    return
                }

        // The default account is queried only if ensureRawContactId invokes the lambda, unlike the
        // batch path, which reads it once before its loop.
        fun loadDefaultAccount(): AccountKey {
            return RawContactsRepository.getDefaultAccount(resolver)
        }

        val rawContactId = RawContactsRepository.ensureRawContactId(
            resolver = resolver,
            contact = originalContact,
            contactDbId = contactId,
            rawContactIds = rawContactIds,
        ) {
            loadDefaultAccount()
        }


        val ops = RawContactsBuilder.buildOperations(
            resolver = resolver,
            original = originalContact,
            updated = contact,
            groupMembership = groupIds,
            rawContactId = rawContactId,
        )


        // With no try block here, a provider failure propagates out of dispatch instead of
        // producing an error reply, and the photo steps are skipped.
        BatchOperations.applyInBatches(resolver, ContactsContract.AUTHORITY, ops)

        val photo = contact.photo?.fullPhoto ?: contact.photo?.thumbnail

        // A new photo wins, the full photo before the thumbnail. Clearing happens only when none is
        // given and the original had either size.
        when {
            photo != null -> {
                ContactPhotoWriter.writePhoto(resolver, rawContactId, photo)
            }

            originalContact.photo?.fullPhoto != null || originalContact.photo?.thumbnail != null -> {
                ContactPhotoWriter.clearPhotos(resolver, contactId.toLong(), rawContactIds)
            }
        }

        sendSuccess(result, null)
    }

}
