/*
 * Clears and writes raw-contact photos through the contacts provider. Clearing runs in two stages:
 * one delete of every photo data row for the contact, then a per-raw-contact pass over each
 * display-photo stream. Writing streams the given bytes into one raw contact's display-photo
 * stream.
 */
package contacts

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.OperationApplicationException
import android.net.Uri
import android.os.RemoteException
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import java.io.IOException
import app.contacts.BatchOperations

object ContactPhotoWriter {
    @Throws(OperationApplicationException::class, RemoteException::class)
    fun clearPhotos(
        contentResolver: ContentResolver,
        contactId: Long,
        rawContactIds: List<Long>,
    ) {
        // A single delete removes the photo rows of all the contact's raw contacts at once,
        // matched by CONTACT_ID and the photo MIME type.
        BatchOperations.applyInBatches(
            contentResolver = contentResolver,
            authority = ContactsContract.AUTHORITY,
            operations = listOf(
                ContentProviderOperation.newDelete(Data.CONTENT_URI)
                    .withSelection(
                        "${Data.CONTACT_ID} = ? AND ${Data.MIMETYPE} = ?",
                        arrayOf(contactId.toString(), Photo.CONTENT_ITEM_TYPE),
                    )
                    .build(),
            ),
        )
        // Raw contact ids not linked to contactId still have their streams touched here, since
        // this loop does not check the link.
        rawContactIds.forEach { rawContactId ->
            val uri = Uri.withAppendedPath(
                ContentUris.withAppendedId(
                    RawContacts.CONTENT_URI,
                    rawContactId,
                ),
                RawContacts.DisplayPhoto.CONTENT_DIRECTORY,
            )
            // Any Throwable from a raw contact's stream work is swallowed, so one failure does not
            // stop the remaining ids.
            try {
                // Writing zero bytes empties the stored display photo before the delete call below
                // removes it; a null descriptor skips the write.
                contentResolver.openAssetFileDescriptor(uri, "rw")?.use { afd ->
                    afd.createOutputStream().use { out ->
                        out.write(ByteArray(0))
                    }
                }
                contentResolver.delete(uri, null, null)
            } catch (_: Throwable) {
            }
        }
    }

    @Throws(IOException::class)
    fun writePhoto(
        contentResolver: ContentResolver,
        rawContactId: Long,
        photoData: ByteArray,
    ) {
        // Builds the raw contact's display-photo path, for example RawContacts.CONTENT_URI/42
        // followed by the display-photo directory for id 42.
        val uri = Uri.withAppendedPath(
            ContentUris.withAppendedId(
                RawContacts.CONTENT_URI,
                rawContactId,
            ),
            RawContacts.DisplayPhoto.CONTENT_DIRECTORY,
        )
        // If the provider returns a null descriptor, nothing is written and no error is raised;
        // the nested use blocks close both stream and descriptor.
        contentResolver.openAssetFileDescriptor(uri, "rw")?.use { afd ->
            afd.createOutputStream().use { out ->
                out.write(photoData)
            }
        }
    }
}
