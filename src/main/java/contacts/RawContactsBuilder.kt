/*
 * Converts Contact models into ContactsContract rows and operations: inserts of a new raw contact
 * with its data rows, and updates that swap the data rows of chosen kinds and set contact-level
 * flags. Both paths share toContentValues, which emits one row per entry in DataKind order.
 * Operations are only built here and are applied by the caller. The back-reference index must
 * point at the raw contact insert's position in the batch that is applied.
 */
package contacts

import accounts.AccountKey
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import models.Contact
import models.DataEntry
import models.DataKind

/** Turns a contact into the rows and operations that write it. */
object RawContactsBuilder {

    /** A data row per entry; the structured-name row also holds the display name. */
    fun toContentValues(contact: Contact): ArrayList<ContentValues> {
        val rows = ArrayList<ContentValues>()
        // Rows follow DataKind.entries order, so the same contact always yields its rows in the
        // same order.
        for (kind in DataKind.entries) {
            val entries = contact.entriesOf(kind)
            // A display name without a structured name still gets its name row.
            val named = if (kind == DataKind.NAME && entries.isEmpty() && contact.displayName != null) listOf(DataEntry(emptyMap())) else entries
            // For example, displayName "Alan Turing" with no name entry gives one row holding only
            // the name mimetype and DISPLAY_NAME.
            named.forEach { rows += rowOf(kind, it, contact.displayName) }
        }
        return rows
    }

    private fun rowOf(kind: DataKind, entry: DataEntry, displayName: String?) = ContentValues().apply {
        put(Data.MIMETYPE, kind.mimeType)
        // The display name goes into every name row, so several name entries all carry it.
        if (kind == DataKind.NAME && displayName != null) put(StructuredName.DISPLAY_NAME, displayName)
        for (field in kind.fields) {
            // Values of other types, and keys the entry lacks, put nothing, so that column is
            // absent from the row.
            when (val value = entry.values[field.key]) {
                is String -> put(field.column, value)
                is Int -> put(field.column, value)
                is Boolean -> put(field.column, if (value) 1 else 0)
            }
        }
    }

    /**
     * Yields are never allowed, and the data rows point back to operation 0, so this suits a batch
     * that begins with these operations.
     */
    fun buildOperations(contact: Contact, account: AccountKey): List<ContentProviderOperation> =
        buildOperations(contact, account, 0, 0) { false }

    /**
     * Inserts a raw contact in [account] and its data rows, which refer back to the raw contact at
     * [backReference]. Operation i allows a yield when canBatch(offset + i).
     */
    fun buildOperations(
        contact: Contact,
        account: AccountKey,
        backReference: Int,
        offset: Int,
        canBatch: (Int) -> Boolean,
    ): List<ContentProviderOperation> {
        // Operation 0 here is the raw contact insert and the data inserts follow. Placed at batch
        // index offset, backReference must equal offset; a contact appended after one of 4
        // operations uses 4 for both.
        val builders = mutableListOf(
            ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, account.type)
                .withValue(RawContacts.ACCOUNT_NAME, account.name),
        )
        toContentValues(contact).forEach { row ->
            builders += ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValues(row)
                .withValueBackReference(Data.RAW_CONTACT_ID, backReference)
        }
        // canBatch receives each operation's position in the whole batch, so offset 4 asks about
        // 4, 5, 6 and so on.
        return builders.mapIndexed { i, builder -> builder.withYieldAllowed(canBatch(offset + i)).build() }
    }

    /** Sets the contact-level fields that [contact] holds; null when it holds none. */
    fun buildUpdate(contactId: Long, contact: Contact): ContentProviderOperation? {
        val values = ContentValues()
        // Only non-null flags are written, so a null leaves the stored value as it was.
        contact.fields.isFavorite?.let { values.put(Contacts.STARRED, if (it) 1 else 0) }
        contact.fields.customRingtone?.let { values.put(Contacts.CUSTOM_RINGTONE, it) }
        contact.fields.sendToVoicemail?.let { values.put(Contacts.SEND_TO_VOICEMAIL, if (it) 1 else 0) }
        // A contact with no flags set produces no update operation.
        if (values.isEmpty) return null
        return ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId))
            .withValues(values)
            .build()
    }

    /**
     * Replaces the rows of the groups in [groupMembership] that [updated] carries: the original's
     * rows of those kinds are deleted and the updated ones inserted into [rawContactId]. The
     * contact-level fields follow.
     */
    fun buildOperations(
        resolver: ContentResolver,
        original: Contact,
        updated: Contact,
        groupMembership: Set<String>,
        rawContactId: Long,
    ): List<ContentProviderOperation> {
        // Only groups that are both tracked and carried by the update are touched. Membership
        // {phone, email} with updated properties {phone} replaces phones alone.
        val groups = groupMembership intersect updated.properties
        val ops = mutableListOf<ContentProviderOperation>()
        // Rows are deleted by data id, so original entries without an id are not deleted.
        DataKind.entries.filter { it.property in groups }.forEach { kind ->
            original.entriesOf(kind).mapNotNull { it.dataId }.forEach { dataId ->
                ops += ContentProviderOperation.newDelete(Data.CONTENT_URI)
                    .withSelection("${Data._ID} = ?", arrayOf(dataId.toString()))
                    .build()
            }
        }
        // A Contact holding only the replaced kinds' entries, so toContentValues writes no other
        // kind.
        val replaced = Contact(updated.id, updated.fields, entries = updated.entries.filterKeys { it.property in groups })
        // The raw contact already exists, so rows name its id directly and need no back-reference.
        toContentValues(replaced).forEach { row ->
            ops += ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValues(row)
                .withValue(Data.RAW_CONTACT_ID, rawContactId)
                .build()
        }
        // The !! throws when the updated contact has no id, and toLong throws
        // NumberFormatException for a non-numeric one.
        buildUpdate(updated.id!!.toLong(), updated)?.let { ops += it }
        return ops
    }
}
