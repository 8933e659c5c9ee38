// Stand-in for the device's contacts provider, which Robolectric lacks. For tests and the example
// only: a small ContentProvider on an in-memory SQLite database that serves the URIs, columns and
// meanings of android.provider.ContactsContract that the plug-in's code uses.
package standin

import android.accounts.Account
import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns._ID
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.Profile
import android.provider.ContactsContract.RawContacts
import android.provider.ContactsContract.Settings
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale
import java.util.UUID

/**
 * Contacts hold the aggregate fields; the display name and photo id are derived from the data rows
 * and stored by [refresh] whenever a contact or its data changes. Each raw contact gets its own
 * contact. Profile rows take ids from [Profile.MIN_ID] up and are kept out of the contacts and
 * raw_contacts URIs, but the data URIs reach them.
 */
class ContactsProvider : ContentProvider() {
    private lateinit var helper: SQLiteOpenHelper

    /** Photo files handed out for writing, by raw contact id, not yet imported into the database. */
    private val pending = LinkedHashMap<Long, File>()

    @Volatile
    private var defaultAccount: Account? = null

    override fun onCreate(): Boolean {
        helper = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) = SCHEMA.forEach(db::execSQL)
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        return true
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        CONTACT_PHOTO, RAW_PHOTO -> "image/jpeg"
        CONTACTS, FILTER -> Contacts.CONTENT_TYPE
        CONTACT, LOOKUP, PROFILE -> Contacts.CONTENT_ITEM_TYPE
        else -> null
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        val scope = scope(uri)
        val columns = projection ?: if (scope.table == VIEW_CONTACTS) CONTACT_COLUMNS else null
        return scope.select(database(), columns, selection, selectionArgs, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values ?: ContentValues())
        val db = database()
        val code = matcher.match(uri)
        return db.transaction {
            when (code) {
                RAW, PROFILE_RAW -> {
                    // A device has one profile contact, which every profile raw contact joins.
                    val profile = code == PROFILE_RAW
                    val existing = if (!profile) null
                        else longs(db, "SELECT $_ID FROM $T_CONTACTS WHERE $_ID >= ?", PROFILE_MIN)
                    // Each non-profile raw contact gets a new contact here, while a device's
                    // provider may aggregate it into an existing contact that matches it.
                    val contactId = existing?.firstOrNull() ?: newContact(db, profile)
                    v.put(_ID, nextId(db, T_RAW, profile))
                    v.put(RawContacts.CONTACT_ID, contactId)
                    val id = db.insertOrThrow(T_RAW, null, v)
                    refresh(db, contactId)
                    ContentUris.withAppendedId(RawContacts.CONTENT_URI, id)
                }
                DATA -> {
                    val rawId = requireNotNull(v.getAsLong(Data.RAW_CONTACT_ID)) { "No raw_contact_id" }
                    val contactId = requireNotNull(contactOf(db, rawId)) { "No raw contact $rawId" }
                    v.put(_ID, nextId(db, T_DATA, rawId >= Profile.MIN_ID))
                    // Data rows are stored as given here. A device also clears is_super_primary on
                    // the contact's other rows of the same kind, and fills derived fields such as
                    // a phone's normalized number.
                    val id = db.insertOrThrow(T_DATA, null, v)
                    refresh(db, contactId)
                    ContentUris.withAppendedId(Data.CONTENT_URI, id)
                }
                else -> unknown(uri)
            }
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val v = ContentValues(values ?: ContentValues())
        val db = database()
        val scope = scope(uri)
        fun ids(column: String) = longs(scope.select(db, arrayOf(column), selection, selectionArgs, null))
        return db.transaction {
            // Only contact and data URIs can be updated here, and a raw contact URI throws; a
            // device's provider updates raw contact rows.
            when (scope.table) {
                VIEW_CONTACTS -> {
                    val bad = v.keySet() - setOf(Contacts.STARRED, Contacts.CUSTOM_RINGTONE, Contacts.SEND_TO_VOICEMAIL)
                    require(bad.isEmpty()) { "Cannot update contact columns $bad" }
                    v.put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis())
                    ids(_ID).sumOf { db.update(T_CONTACTS, v, "$_ID = ?", arrayOf(it.toString())) }
                }
                VIEW_DATA -> {
                    val contactIds = ids(Data.CONTACT_ID).distinct()
                    ids(_ID).sumOf { db.update(T_DATA, v, "$_ID = ?", arrayOf(it.toString())) }
                        .also { contactIds.forEach { refresh(db, it) } }
                }
                else -> unknown(uri)
            }
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val db = database()
        if (matcher.match(uri) == RAW_PHOTO) return db.transaction { setPhoto(db, uri.pathSegments[1].toLong(), null) }
        val scope = scope(uri)
        fun ids(column: String) = longs(scope.select(db, arrayOf(column), selection, selectionArgs, null))
        return db.transaction {
            when (scope.table) {
                VIEW_CONTACTS -> ids(_ID).onEach { contactId ->
                    deleteRaw(db, longs(db, "SELECT $_ID FROM $T_RAW WHERE ${RawContacts.CONTACT_ID} = ?", contactId))
                }.size
                // Raw contacts are removed at once here. On a device, unless the caller is the
                // sync adapter, raw contacts of a synced account are only marked deleted until
                // their adapter removes them.
                T_RAW -> deleteRaw(db, ids(_ID))
                else -> {
                    val contactIds = ids(Data.CONTACT_ID).distinct()
                    ids(_ID).sumOf { db.delete(T_DATA, "$_ID = ?", arrayOf(it.toString())) }
                        .also { contactIds.forEach { refresh(db, it) } }
                }
            }
        }
    }

    /** Closes the database; Robolectric does not call this, a test may. */
    override fun shutdown() = helper.close()

    /** Runs the batch in one transaction, so a failing operation rolls back the whole batch. */
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> =
        database().transaction { super.applyBatch(operations) }

    /**
     * Writing (a mode with "w") to raw_contacts/<id>/display_photo hands out a fresh file that is
     * imported as the raw contact's photo before the next access to this provider. Reading either
     * photo URI gives the stored bytes.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val db = database()
        val code = matcher.match(uri)
        if (code != RAW_PHOTO && code != CONTACT_PHOTO) unknown(uri)
        val id = uri.pathSegments[1].toLong()
        if (code == RAW_PHOTO && 'w' in mode) {
            if (contactOf(db, id) == null) throw FileNotFoundException("No raw contact $id")
            val file = File.createTempFile("photo", ".jpg", context!!.cacheDir)
            // A device imports a written photo when the writer closes the descriptor. Here the
            // import happens on the next call into this provider, so reads before that call still
            // see the old photo.
            synchronized(pending) { pending.put(id, file)?.delete() }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE or
                ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE)
        }
        val photoId = if (code == RAW_PHOTO) {
            longs(db, "SELECT $_ID FROM $T_DATA WHERE ${Data.RAW_CONTACT_ID} = ? AND ${Data.MIMETYPE} = ?",
                id, Photo.CONTENT_ITEM_TYPE).firstOrNull()
        } else {
            longs(db, "SELECT ${Contacts.PHOTO_ID} FROM $T_CONTACTS WHERE $_ID = ?", id).firstOrNull()
        }
        val bytes = photoId?.let {
            db.rawQuery("SELECT ${Photo.PHOTO} FROM $T_DATA WHERE $_ID = ?", arrayOf(it.toString()))
                .use { c -> if (c.moveToFirst()) c.getBlob(0) else null }
        } ?: throw FileNotFoundException("No photo: $uri")
        val file = File.createTempFile("photo", ".jpg", context!!.cacheDir).apply { writeBytes(bytes) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).also { file.delete() }
    }

    /** Serves [ContactsContract.Settings.getDefaultAccount] and [ContactsContract.Settings.setDefaultAccount]. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        Settings.QUERY_DEFAULT_ACCOUNT_METHOD ->
            Bundle().apply { putParcelable(Settings.KEY_DEFAULT_ACCOUNT, defaultAccount) }
        // Any caller can set the account here, and it lives only in memory; on a device,
        // setDefaultAccount needs a system permission and the choice is kept.
        Settings.SET_DEFAULT_ACCOUNT_METHOD -> {
            // setDefaultAccount passes the account's name and type, or nothing to clear it.
            val name = extras?.getString(RawContacts.ACCOUNT_NAME)
            val type = extras?.getString(RawContacts.ACCOUNT_TYPE)
            defaultAccount = if (name != null && type != null) Account(name, type)
                else extras?.getParcelable(Settings.KEY_DEFAULT_ACCOUNT, Account::class.java)
            null
        }
        else -> super.call(method, arg, extras)
    }

    /** The database, after importing the photos written since the last access. */
    private fun database(): SQLiteDatabase {
        val db = helper.writableDatabase
        if (synchronized(pending) { pending.isEmpty() }) return db
        // The transaction holds the database's only connection before taking the lock, so no thread
        // waits for the connection while holding the lock.
        db.transaction {
            synchronized(pending) {
                // The bytes are stored exactly as written. A device decodes the image, rejects
                // anything that is not an image, and stores scaled copies: a small thumbnail in
                // data15 and a larger display photo in a file.
                pending.forEach { (rawId, file) -> setPhoto(db, rawId, file.readBytes()); file.delete() }
                pending.clear()
            }
        }
        return db
    }

    /** Replaces the photo row of raw contact [rawId] with [bytes]; null or empty bytes clear it. */
    private fun setPhoto(db: SQLiteDatabase, rawId: Long, bytes: ByteArray?): Int {
        val contactId = contactOf(db, rawId) ?: return 0
        val deleted = db.delete(T_DATA, "${Data.RAW_CONTACT_ID} = ? AND ${Data.MIMETYPE} = ?",
            arrayOf(rawId.toString(), Photo.CONTENT_ITEM_TYPE))
        if (bytes != null && bytes.isNotEmpty()) {
            db.insertOrThrow(T_DATA, null, ContentValues().apply {
                put(_ID, nextId(db, T_DATA, rawId >= Profile.MIN_ID))
                put(Data.RAW_CONTACT_ID, rawId)
                put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                put(Data.IS_PRIMARY, 1)
                put(Data.IS_SUPER_PRIMARY, 1)
                put(Photo.PHOTO, bytes)
            })
        }
        refresh(db, contactId)
        return deleted
    }

    /** Removes the raw contacts, their data, and contacts left without raw contacts. */
    private fun deleteRaw(db: SQLiteDatabase, rawIds: List<Long>): Int {
        val contactIds = rawIds.mapNotNull { contactOf(db, it) }.toSet()
        rawIds.forEach { rawId ->
            db.delete(T_DATA, "${Data.RAW_CONTACT_ID} = ?", arrayOf(rawId.toString()))
            db.delete(T_RAW, "$_ID = ?", arrayOf(rawId.toString()))
            synchronized(pending) { pending.remove(rawId)?.delete() }
        }
        contactIds.forEach { contactId ->
            if (longs(db, "SELECT $_ID FROM $T_RAW WHERE ${RawContacts.CONTACT_ID} = ?", contactId).isEmpty()) {
                db.delete(T_CONTACTS, "$_ID = ?", arrayOf(contactId.toString()))
            } else {
                refresh(db, contactId)
            }
        }
        return rawIds.size
    }

    /** Stores the contact's display name, name key, photo and last-updated time. */
    private fun refresh(db: SQLiteDatabase, contactId: Long) {
        val fromData = "FROM $T_DATA d JOIN $T_RAW r ON r.$_ID = d.${Data.RAW_CONTACT_ID} " +
            "WHERE r.${RawContacts.CONTACT_ID} = ? AND d.${Data.MIMETYPE} = ?"
        val order = "ORDER BY d.${Data.IS_SUPER_PRIMARY} DESC, d.${Data.IS_PRIMARY} DESC, d.$_ID LIMIT 1"
        val parts = listOf(StructuredName.DISPLAY_NAME, StructuredName.PREFIX, StructuredName.GIVEN_NAME,
            StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME, StructuredName.SUFFIX)
        // Only the structured name feeds the display name here, with its parts joined when data1
        // is empty. A device falls back to nickname, organization, phone or email, and fills the
        // name row's display name and parts from each other.
        val name = db.rawQuery("SELECT ${parts.joinToString { "d.$it" }} $fromData $order",
            arrayOf(contactId.toString(), StructuredName.CONTENT_ITEM_TYPE)).use { c ->
            if (!c.moveToFirst()) null
            else c.getString(0)?.takeIf { it.isNotEmpty() }
                ?: (1..5).mapNotNull { c.getString(it)?.takeIf(String::isNotEmpty) }.joinToString(" ").ifEmpty { null }
        }
        val photoId = longs(db, "SELECT d.$_ID $fromData AND d.${Photo.PHOTO} IS NOT NULL $order",
            contactId, Photo.CONTENT_ITEM_TYPE).firstOrNull()
        val thumb = photoId?.let {
            Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
                Contacts.Photo.CONTENT_DIRECTORY).toString()
        }
        db.update(T_CONTACTS, ContentValues().apply {
            put(Contacts.DISPLAY_NAME, name)
            put(NAME_KEY, name?.let(::nameKey))
            put(Contacts.PHOTO_ID, photoId)
            put(Contacts.PHOTO_THUMBNAIL_URI, thumb)
            put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis())
        }, "$_ID = ?", arrayOf(contactId.toString()))
    }

    private fun newContact(db: SQLiteDatabase, profile: Boolean): Long {
        val values = ContentValues().apply {
            put(_ID, nextId(db, T_CONTACTS, profile))
            put(Contacts.LOOKUP_KEY, UUID.randomUUID().toString())
            put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis())
        }
        return db.insertOrThrow(T_CONTACTS, null, values)
    }

    private fun contactOf(db: SQLiteDatabase, rawId: Long): Long? =
        longs(db, "SELECT ${RawContacts.CONTACT_ID} FROM $T_RAW WHERE $_ID = ?", rawId).firstOrNull()

    /** Next free id below [Profile.MIN_ID], or from it up for profile rows. */
    private fun nextId(db: SQLiteDatabase, table: String, profile: Boolean): Long {
        val range = if (profile) ">=" else "<"
        val max = longs(db, "SELECT MAX($_ID) FROM $table WHERE $_ID $range ?", PROFILE_MIN).firstOrNull()
        // Ids are the highest plus one here, so deleting the newest row frees its id for the next
        // insert; a device's tables use AUTOINCREMENT and never reuse an id.
        return (max ?: if (profile) Profile.MIN_ID - 1 else 0) + 1
    }

    private fun longs(db: SQLiteDatabase, sql: String, vararg args: Any): List<Long> =
        longs(db.rawQuery(sql, args.map { it.toString() }.toTypedArray()))

    /** The first column's non-null values; closes the cursor. */
    private fun longs(cursor: Cursor): List<Long> = cursor.use { c ->
        buildList { while (c.moveToNext()) if (!c.isNull(0)) add(c.getLong(0)) }
    }

    /** Where a URI's rows live, and the condition (with bound args) it adds to the caller's selection. */
    private class Scope(val table: String, val where: String?, vararg val args: Any) {
        fun select(db: SQLiteDatabase, columns: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                   sortOrder: String?): Cursor {
            val sel = listOfNotNull(selection?.takeIf { it.isNotBlank() }?.let { "($it)" }, where)
            val allArgs = (selectionArgs ?: emptyArray()) + args.map { it.toString() }
            return db.query(table, columns, sel.joinToString(" AND ").ifEmpty { null }, allArgs, null, null, sortOrder)
        }
    }

    private fun scope(uri: Uri): Scope {
        val segments = uri.pathSegments
        return when (matcher.match(uri)) {
            CONTACTS -> Scope(VIEW_CONTACTS, "$_ID < ?", PROFILE_MIN)
            CONTACT -> Scope(VIEW_CONTACTS, "$_ID = ? AND $_ID < ?", segments[1], PROFILE_MIN)
            // The name key holds only letters, digits and single spaces, so LIKE needs no escaping.
            FILTER -> nameKey(segments.getOrElse(2) { "" }).let { key ->
                val where = "$_ID < ? AND ($NAME_KEY LIKE ? OR $NAME_KEY LIKE ?)"
                // Only word prefixes of the lower-cased display name match here; a device's filter
                // also matches other names, such as nicknames, and ignores accents.
                Scope(VIEW_CONTACTS, where, PROFILE_MIN, "$key%", "% $key%")
            }
            LOOKUP -> Scope(VIEW_CONTACTS, "${Contacts.LOOKUP_KEY} = ? AND $_ID < ?", segments[2], PROFILE_MIN)
            PROFILE -> Scope(VIEW_CONTACTS, "$_ID >= ?", PROFILE_MIN)
            RAW -> Scope(T_RAW, "$_ID < ?", PROFILE_MIN)
            RAW_ITEM -> Scope(T_RAW, "$_ID = ? AND $_ID < ?", segments[1], PROFILE_MIN)
            PROFILE_RAW -> Scope(T_RAW, "$_ID >= ?", PROFILE_MIN)
            DATA -> Scope(VIEW_DATA, null)
            DATA_ITEM -> Scope(VIEW_DATA, "$_ID = ?", segments[1])
            PHONES -> Scope(VIEW_DATA, "${Data.MIMETYPE} = ?", Phone.CONTENT_ITEM_TYPE)
            EMAILS -> Scope(VIEW_DATA, "${Data.MIMETYPE} = ?", Email.CONTENT_ITEM_TYPE)
            else -> unknown(uri)
        }
    }

    private inline fun <T> SQLiteDatabase.transaction(block: () -> T): T {
        beginTransaction()
        try {
            return block().also { setTransactionSuccessful() }
        } finally {
            endTransaction()
        }
    }

    private fun unknown(uri: Uri): Nothing = throw IllegalArgumentException("Unknown URI $uri")

    companion object {
        private const val T_CONTACTS = "contacts"
        private const val T_RAW = "raw_contacts"
        private const val T_DATA = "data"
        private const val VIEW_CONTACTS = "view_contacts"
        private const val VIEW_DATA = "view_data"
        /** Lower-case display name with its words separated by single spaces, for the filter URI. */
        private const val NAME_KEY = "name_key"
        private val PROFILE_MIN = Profile.MIN_ID.toString()

        private const val CONTACTS = 1; private const val CONTACT = 2; private const val CONTACT_PHOTO = 3
        private const val FILTER = 4; private const val LOOKUP = 5; private const val PROFILE = 6
        private const val RAW = 7; private const val RAW_ITEM = 8; private const val RAW_PHOTO = 9
        private const val PROFILE_RAW = 10; private const val DATA = 11; private const val DATA_ITEM = 12
        private const val PHONES = 13; private const val EMAILS = 14

        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            fun add(code: Int, base: Uri, vararg more: String) =
                addURI(ContactsContract.AUTHORITY, (base.pathSegments + more).joinToString("/"), code)
            add(CONTACTS, Contacts.CONTENT_URI)
            add(CONTACT, Contacts.CONTENT_URI, "#")
            add(CONTACT_PHOTO, Contacts.CONTENT_URI, "#", Contacts.Photo.CONTENT_DIRECTORY)
            add(FILTER, Contacts.CONTENT_FILTER_URI)
            add(FILTER, Contacts.CONTENT_FILTER_URI, "*")
            add(LOOKUP, Contacts.CONTENT_LOOKUP_URI, "*")
            add(LOOKUP, Contacts.CONTENT_LOOKUP_URI, "*", "#")
            add(PROFILE, Profile.CONTENT_URI)
            add(PROFILE_RAW, Profile.CONTENT_RAW_CONTACTS_URI)
            add(RAW, RawContacts.CONTENT_URI)
            add(RAW_ITEM, RawContacts.CONTENT_URI, "#")
            add(RAW_PHOTO, RawContacts.CONTENT_URI, "#", RawContacts.DisplayPhoto.CONTENT_DIRECTORY)
            add(DATA, Data.CONTENT_URI)
            add(DATA_ITEM, Data.CONTENT_URI, "#")
            add(PHONES, Phone.CONTENT_URI)
            add(EMAILS, Email.CONTENT_URI)
        }

        private val DATA_COLUMNS = listOf(Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5,
            Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11, Data.DATA12,
            Data.DATA13, Data.DATA14, Data.DATA15)

        private val CONTACT_COLUMNS = arrayOf(_ID, Contacts.DISPLAY_NAME, Contacts.STARRED,
            Contacts.CUSTOM_RINGTONE, Contacts.SEND_TO_VOICEMAIL, Contacts.CONTACT_LAST_UPDATED_TIMESTAMP,
            Contacts.LOOKUP_KEY, Contacts.PHOTO_ID, Contacts.PHOTO_THUMBNAIL_URI, Contacts.IN_VISIBLE_GROUP)

        private val SCHEMA = listOf(
            "CREATE TABLE $T_CONTACTS ($_ID INTEGER PRIMARY KEY, ${Contacts.DISPLAY_NAME} TEXT, $NAME_KEY TEXT, " +
                "${Contacts.STARRED} INTEGER NOT NULL DEFAULT 0, ${Contacts.CUSTOM_RINGTONE} TEXT, " +
                "${Contacts.SEND_TO_VOICEMAIL} INTEGER NOT NULL DEFAULT 0, " +
                "${Contacts.CONTACT_LAST_UPDATED_TIMESTAMP} INTEGER, ${Contacts.LOOKUP_KEY} TEXT NOT NULL UNIQUE, " +
                "${Contacts.PHOTO_ID} INTEGER, ${Contacts.PHOTO_THUMBNAIL_URI} TEXT)",
            "CREATE TABLE $T_RAW ($_ID INTEGER PRIMARY KEY, ${RawContacts.CONTACT_ID} INTEGER NOT NULL, " +
                "${RawContacts.SOURCE_ID} TEXT, ${RawContacts.ACCOUNT_TYPE} TEXT, ${RawContacts.ACCOUNT_NAME} TEXT, " +
                "${RawContacts.DELETED} INTEGER NOT NULL DEFAULT 0)",
            // Data columns are TEXT, as on a device, except the blob column data15.
            "CREATE TABLE $T_DATA ($_ID INTEGER PRIMARY KEY, ${Data.RAW_CONTACT_ID} INTEGER NOT NULL, " +
                "${Data.MIMETYPE} TEXT NOT NULL, ${Data.IS_PRIMARY} INTEGER NOT NULL DEFAULT 0, " +
                "${Data.IS_SUPER_PRIMARY} INTEGER NOT NULL DEFAULT 0, " +
                DATA_COLUMNS.joinToString { if (it == Data.DATA15) "$it BLOB" else "$it TEXT" } + ")",
            "CREATE INDEX raw_contacts_contact ON $T_RAW (${RawContacts.CONTACT_ID})",
            "CREATE INDEX data_raw_contact ON $T_DATA (${Data.RAW_CONTACT_ID})",
            "CREATE VIEW $VIEW_CONTACTS AS SELECT *, 1 AS ${Contacts.IN_VISIBLE_GROUP} FROM $T_CONTACTS",
            "CREATE VIEW $VIEW_DATA AS SELECT d.$_ID AS $_ID, d.${Data.RAW_CONTACT_ID} AS ${Data.RAW_CONTACT_ID}, " +
                "r.${RawContacts.CONTACT_ID} AS ${Data.CONTACT_ID}, d.${Data.MIMETYPE} AS ${Data.MIMETYPE}, " +
                "d.${Data.IS_PRIMARY} AS ${Data.IS_PRIMARY}, d.${Data.IS_SUPER_PRIMARY} AS ${Data.IS_SUPER_PRIMARY}, " +
                DATA_COLUMNS.joinToString { "d.$it AS $it" } + ", 1 AS ${Data.IN_VISIBLE_GROUP}, " +
                "r.${RawContacts.ACCOUNT_TYPE} AS ${RawContacts.ACCOUNT_TYPE}, " +
                "r.${RawContacts.ACCOUNT_NAME} AS ${RawContacts.ACCOUNT_NAME}, " +
                "c.${Contacts.DISPLAY_NAME} AS ${Contacts.DISPLAY_NAME} FROM $T_DATA d " +
                "JOIN $T_RAW r ON r.$_ID = d.${Data.RAW_CONTACT_ID} " +
                "JOIN $T_CONTACTS c ON c.$_ID = r.${RawContacts.CONTACT_ID}",
        )

        private fun nameKey(name: String): String =
            name.lowercase(Locale.ROOT).split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.joinToString(" ")
    }
}
