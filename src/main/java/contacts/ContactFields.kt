/*
 * Fills a ContactRecord from cursor rows. fillFields runs once per Contacts row and fills the
 * contact-level columns. fillDataFields runs once per Data row and turns photo rows into the
 * thumbnail and typed rows into entries. Column lookups go through CursorReader, so what ends up
 * in the record depends on the cursor's projection.
 */
package contacts

import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import app.contacts.CursorReader
import builder.ContactRecord
import models.DataKind
import models.FieldType
import photos.ContactPhoto

/** Reads the rows of the Contacts and Data tables into a [ContactRecord]. */
internal object ContactFields {

    /**
     * The contact-level columns of a Contacts row; a column left out of the projection reads as
     * null.
     */
    fun fillFields(cursor: Cursor, properties: Set<String>, record: ContactRecord) {
        record.fields = ContactLevelFields(
            displayName = CursorReader.getString(cursor, Contacts.DISPLAY_NAME_PRIMARY),
            isFavorite = CursorReader.getInt(cursor, Contacts.STARRED)?.let { it != 0 },
            customRingtone = CursorReader.getString(cursor, Contacts.CUSTOM_RINGTONE),
            sendToVoicemail = CursorReader.getInt(cursor, Contacts.SEND_TO_VOICEMAIL)?.let { it != 0 },
            lastUpdatedTimestamp = CursorReader.getLong(cursor, Contacts.CONTACT_LAST_UPDATED_TIMESTAMP),
            lookupKey = CursorReader.getString(cursor, Contacts.LOOKUP_KEY),
        )
    }

    /**
     * A Data row, by its mimetype: the photo blob becomes the record's thumbnail, any other known
     * kind an entry with the row's data id and raw contact id. Null columns are left out.
     */
    fun fillDataFields(cursor: Cursor, properties: Set<String>, record: ContactRecord) {
        val mimeType = CursorReader.getString(cursor, Data.MIMETYPE)
        // Photo rows add no entry, and a photo row with a null blob leaves the record untouched.
        if (mimeType == Photo.CONTENT_ITEM_TYPE) {
            val thumbnail = CursorReader.getBlob(cursor, Photo.PHOTO) ?: return
            // Several photo rows for one contact merge into one ContactPhoto, with the first one
            // read as the base.
            record.photo = record.photo?.mergeWith(ContactPhoto(null, thumbnail)) ?: ContactPhoto(null, thumbnail)
            return
        }
        // A row whose mimetype maps to no DataKind is skipped.
        val kind = DataKind.forMimeType(mimeType) ?: return
        val values = kind.fields.mapNotNull { field ->
            val index = CursorReader.getColumnIndexCached(cursor, field.column)
            // A field whose column is absent from the projection, or whose value is SQL NULL, is
            // left out of the values map, not stored as null.
            if (index < 0 || cursor.isNull(index)) return@mapNotNull null
            // Each field is read by its declared type; a BOOL column holding 1 gives true.
            field.key to when (field.type) {
                FieldType.TEXT -> cursor.getString(index)
                FieldType.INT -> cursor.getInt(index)
                FieldType.BOOL -> cursor.getInt(index) != 0
            }
        }.toMap()
        // The data id stored here is what RawContactsBuilder later deletes by when an update
        // replaces this kind.
        val entry = kind.create(values, CursorReader.getLong(cursor, Data._ID), CursorReader.getLong(cursor, Data.RAW_CONTACT_ID))
        record.entries.getOrPut(kind) { mutableListOf() } += entry
    }
}
