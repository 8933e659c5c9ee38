package contacts

import accounts.AccountKey
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.Profile
import android.provider.ContactsContract.RawContacts
import android.util.Base64
import app.contacts.BatchOperations
import app.contacts.CursorReader
import builder.ContactRecord
import models.Contact
import entity.RawContactInfo
import photos.ContactPhoto
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlin.math.min

/**
 * main class for accessing data on contacts.
 */
object ContactLoader {
    /**
     * limits number of parallel subquery threads.
     */
    private val executor = Executors.newFixedThreadPool(4)

    // Maps each id to a '?' placeholder for the SQL IN clause
    private fun toPlaceholder(s: String) = "?"

    /**
     * Loads and merges contact data (raw_contacts + data rows) for one batch of [batchIds]
     * into [result] using [records] as a shared accumulator across all batches.
     */
    @SuppressLint("MissingPermission")
    private fun loadBatch(
        mimeTypes: Set<String>,
        photoOnly: Boolean,
        resolver: ContentResolver,
        accountKey: AccountKey?,
        properties: Set<String>,
        dataProps: List<String>,
        records: MutableMap<String, ContactRecord>,
        result: MutableList<Contact>,
        batchIds: List<String>,
    ) {
        // In photo-only mode the thumbnail URI has already been read from the Contacts row, so no
        // data-table query is needed.
        if (mimeTypes.isNotEmpty() && !photoOnly) {
            fetchInParallel(
                resolver = resolver,
                contactIds = batchIds,
                accountKey = accountKey,
                properties = properties,
                dataProps = dataProps,
                mimeTypes = mimeTypes,
                records = records
            )
        }
        // This runs after fetchInParallel, so setData sees records already holding the mimetype
        // fields. Ids with no record are skipped.
        val dataMap = RawContactsRepository.getRawContactsMap(resolver, batchIds)
        batchIds.forEach { id -> records[id]?.setData(dataMap[id] ?: emptyList()) }
        if (properties.contains("identifiers")) {
            fillRawContactInfo(resolver, batchIds, records)
        }
        // Output follows batchIds order. Ids without a record are dropped rather than producing a
        // null entry.
        result.addAll(batchIds.mapNotNull { id -> records[id]?.toContact(properties, resolver) })
    }

    /**
     * Loads and merges contact data (raw_contacts + data rows) for one batch of [batchIds]
     * into [result] using [records] as a shared accumulator across all batches.
     */
    @SuppressLint("MissingPermission")
    private fun loadBatchInto(
        mimeTypes: Set<String>,
        photoOnly: Boolean,
        resolver: ContentResolver,
        properties: Set<String>,
        dataProps: List<String>,
        records: MutableMap<String, ContactRecord>,
        rawIdsById: Map<String, List<Long>>,
        result: MutableMap<String, Contact?>,
        batchIds: List<String>,
    ) {
        // Ids missing from rawIdsById contribute no raw contact ids.
        val rawIds = batchIds.flatMap { rawIdsById[it] ?: emptyList() }
        if (mimeTypes.isNotEmpty() && !photoOnly) {
            fetchInParallel(
                resolver = resolver,
                contactIds = batchIds,
                rawContactIds = rawIds,
                properties = properties,
                dataProps = dataProps,
                mimeTypes = mimeTypes,
                records = records
            )
        }
        val dataMap = RawContactsRepository.getRawContactsMap(resolver, batchIds)
        batchIds.forEach { id -> records[id]?.setData(dataMap[id] ?: emptyList()) }
        if (properties.contains("identifiers")) {
            fillRawContactInfo(resolver, batchIds, records)
        }
        // Only ids with a record get an entry, so callers see absent keys rather than null values
        // for unknown ids.
        batchIds.forEach { id ->
            records[id]?.let { result[id] = it.toContact(properties, resolver) }
        }
    }

    /**
     * Decodes and attaches a contact photo thumbnail to [contact].
     *
     * When [contact] already has photo data, [mergeWith] is called so we don't lose
     * information already loaded, then the result is assigned back to [ContactRecord.photo].
     */
    fun attachPhoto(contact: ContactRecord, resolver: ContentResolver, uriStr: String?) {
        // When the URI yields no photo, the record is left unchanged.
        val photo = ContactPhoto.fromUri(resolver, uriStr) ?: return
        // Merging into the existing photo keeps data loaded earlier instead of replacing it.
        contact.photo = contact.photo?.mergeWith(photo) ?: photo
    }

    /**
     * Queries Contacts URI for the requested contact id's and returns basic contact info.
     *
     * @return map keyed by contact id with fields [Contact] properties
     */
    @SuppressLint("MissingPermission")
    private fun queryContactsById(
        resolver: ContentResolver,
        contactIds: List<String>,
        properties: Set<String>,
        photoOnly: Boolean
    ): MutableMap<String, ContactRecord> {
        val records = mutableMapOf<String, ContactRecord>()
        val selInfo = DataQuery.buildSelectionForIds(contactIds)
        resolver.query(
            Contacts.CONTENT_URI,
            ContactQuery.contactProjection(properties, photoOnly),
            selInfo.selection,
            selInfo.selectionArgs,
            null
        )?.use { cur -> if (cur.moveToFirst()) {
            do {
                // A null _id becomes "", which getOrCreateContact rejects, so the row is skipped.
                val id = CursorReader.getStringOrDefault(cur, Contacts._ID, "")
                val c = records.getOrCreateContact(id)
                if (c != null) {
                    ContactFields.fillFields(cur, properties, c)
                    if (photoOnly) {
                        attachPhoto(c, resolver, CursorReader.getString(cur, Contacts.PHOTO_THUMBNAIL_URI))
                    }
                }
            } while (cur.moveToNext())
        }}

        return records
    }

    @SuppressLint("MissingPermission")
    private fun fillRawContactInfo(
        resolver: ContentResolver,
        contactIds: List<String>,
        records: Map<String, ContactRecord>,
    ) {
        if (contactIds.isEmpty()) return
        // One placeholder per id. The ids themselves are bound as selection arguments and never
        // appear in the SQL text.
        val ph = contactIds.joinToString(",") { toPlaceholder(it) }
        resolver.query(
            RawContacts.CONTENT_URI,
            arrayOf(
                RawContacts.CONTACT_ID,
                RawContacts._ID,
                RawContacts.SOURCE_ID,
                RawContacts.ACCOUNT_TYPE,
                RawContacts.ACCOUNT_NAME,
            ),
            "${RawContacts.CONTACT_ID} IN ($ph)",
            contactIds.toTypedArray(),
            null
        )?.use { cur ->
            if (cur.moveToFirst()) do {
                // In a Kotlin do-while, continue jumps to the moveToNext() condition, so a row
                // without a contact id is skipped without ending the loop.
                val cid = CursorReader.getString(cur, RawContacts.CONTACT_ID) ?: continue
                records[cid] ?: continue
                val rawId = CursorReader.getLong(cur, RawContacts._ID)?.toString()
                val sourceId = CursorReader.getString(cur, RawContacts.SOURCE_ID)
                val acctType = CursorReader.getString(cur, RawContacts.ACCOUNT_TYPE)
                    ?.takeIf { it.isNotEmpty() }
                val acctName = CursorReader.getString(cur, RawContacts.ACCOUNT_NAME)
                    ?.takeIf { it.isNotEmpty() }
                // Empty strings count as absent, and an account key is built only when both type
                // and name are present.
                val accountKey = if (acctType != null && acctName != null) AccountKey(acctType, acctName) else null
                // A row whose id, source id and account are all absent adds no entry.
                if (rawId != null || sourceId != null || accountKey != null) {
                    // Entries are appended, so each call adds one entry per matching raw contact
                    // row.
                    records[cid]?.rawContacts?.add(RawContactInfo(rawId, sourceId, accountKey))
                }
            }
            while (cur.moveToNext())
        }
    }

    @SuppressLint("MissingPermission")
    internal fun getContacts(
        contentResolver: ContentResolver,
        properties: Set<String>,
        filters: Map<*, *>?,
        accountKey: AccountKey?,
        limit: Int?
    ): List<Contact> {
        // Resolve the ids of the contacts matching the filters
        val idResult = ContactFilterQuery.filterContacts(contentResolver, filters)
        var contactIds = idResult.contactIds
        // A filter that matched nothing leaves no contact; only a null list means no filter.
        if (contactIds?.isEmpty() == true) return emptyList()

        val selInfo = DataQuery.buildSelectionForIds(contactIds)
        val mimeTypes = ContactQuery.mimeTypeFilter(properties)
        val photoOnly = isPhotoOnly(mimeTypes)
        val dataProps = ContactQuery.dataProjection(properties)

        val records = mutableMapOf<String, ContactRecord>()

        // Query the Contacts URI with the resolved IN-clause to get the base identity fields
        // (display name, photo, …) and collect _id values sorted by display name.
        val orderedIds = mutableListOf<String>()
        // The cursor order (display name, Unicode collation) becomes the output order. Ids the
        // filter produced but this query did not return are dropped here.
        contentResolver.query(
            Contacts.CONTENT_URI,
            ContactQuery.contactProjection(properties, photoOnly),
            selInfo.selection,
            selInfo.selectionArgs,
            "${Contacts.DISPLAY_NAME_PRIMARY} COLLATE UNICODE ASC"
        )?.use { cur -> if (cur.moveToFirst()) {
            do {
                val id = CursorReader.getStringOrDefault(cur, Contacts._ID, "")
                val c = records.getOrCreateContact(id)
                if (c != null) {
                    ContactFields.fillFields(cur, properties, c)
                    if (photoOnly) {
                        attachPhoto(c, contentResolver, CursorReader.getString(cur, Contacts.PHOTO_THUMBNAIL_URI))
                    }
                    orderedIds += c.id
                }
            } while (cur.moveToNext())
        }}

        // From here on, contactIds holds only ids that have a record, in display-name order.
        contactIds = orderedIds

        if (accountKey != null) {
            // Filter by account
            val keep = RawContactsRepository.getIdsForAccount(contentResolver, accountKey, contactIds).toSet()
            // Filtering the ordered list rather than the set keeps the display-name order. The set
            // only makes membership checks cheap.
            contactIds = contactIds.filter { it in keep }
        }

        if (limit != null) {
            // Limit the number of contacts
            contactIds = contactIds.take(limit)
        }

        // Returning here avoids the batch loop when the filters, the account or a zero limit
        // removed every id.
        if (contactIds.isEmpty()) return emptyList()

        // Load the data rows batch by batch, keeping the display-name order.
        val contacts = mutableListOf<Contact>()
        // records already holds every contact from the Contacts query, and batches run in list
        // order, so the display-name order is kept.
        BatchOperations.forEachChunk(contactIds) { batchIds ->
            loadBatch(
                mimeTypes = mimeTypes,
                photoOnly = photoOnly,
                resolver = contentResolver,
                accountKey = accountKey,
                properties = properties,
                dataProps = dataProps,
                records = records,
                result = contacts,
                batchIds = batchIds
            )
        }
        return contacts
    }

    /**
     * queries specified [Contact] from Contacts URI, and the Data URI.
     * The time-consuming query on data table is executed in parallel.
     */
    @SuppressLint("MissingPermission")
    internal fun getContact(
        contentResolver: ContentResolver,
        id: String,
        properties: Set<String>,
        accountKey: AccountKey?,
        rawContactIds: List<Long>?,
        isLookup: Boolean = false
    ): Contact? {
        val actualId = if (isLookup) {
            val lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, id)
            // A lookup key that resolves to no contact yields null before any other query runs.
            val contactUri = Contacts.lookupContact(contentResolver, lookupUri) ?: return null
            // The last path segment of the resolved contact URI is used as the numeric contact id.
            contactUri.lastPathSegment ?: return null
        } else {
            id
        }

        val mimeTypes = ContactQuery.mimeTypeFilter(properties)
        val photoOnly = isPhotoOnly(mimeTypes)

        val records = queryContactsById(contentResolver, listOf(actualId), properties, photoOnly)

        // A contact missing from the Contacts table ends the call before any data-table query.
        val contactPrototype = records[actualId] ?: return null

        val dataProps = ContactQuery.dataProjection(properties)

        if (mimeTypes.isNotEmpty() && !photoOnly) {
            fetchInParallel(
                resolver = contentResolver,
                contactId = actualId,
                rawContactIds = rawContactIds,
                accountKey = accountKey,
                properties = properties,
                dataProps = dataProps,
                mimeTypes = mimeTypes,
                records = records
            )
        }

        val data = RawContactsRepository.getRawContacts(contentResolver, actualId)
        contactPrototype.setData(data)

        if (properties.contains("identifiers")) {
            fillRawContactInfo(contentResolver, listOf(actualId), records)
        }

        return contactPrototype.toContact(properties, contentResolver)
    }

    /**
     * Loads N contacts by contactIds. If the contactIds list is empty, then return empty map.
     */
    @SuppressLint("MissingPermission")
    internal fun getContactsByIds(
        contentResolver: ContentResolver,
        contactIds: List<String>,
        properties: Set<String>,
        rawContactIdsMap: Map<String, List<Long>>,
    ): Map<String, Contact?> {
        // An empty id list would otherwise build an empty IN clause.
        if (contactIds.isEmpty()) return emptyMap()

        val results = mutableMapOf<String, Contact?>()
        val mimeTypes = ContactQuery.mimeTypeFilter(properties)
        val photoOnly = isPhotoOnly(mimeTypes)
        val dataProps = ContactQuery.dataProjection(properties)
        val records = queryContactsById(contentResolver, contactIds, properties, photoOnly)
        // If none of the ids exist in the Contacts table, no data queries are run.
        if (records.isEmpty()) return emptyMap()

        BatchOperations.forEachChunk(contactIds) { batchIds ->
            loadBatchInto(
                mimeTypes = mimeTypes,
                photoOnly = photoOnly,
                resolver = contentResolver,
                properties = properties,
                dataProps = dataProps,
                records = records,
                rawIdsById = rawContactIdsMap,
                result = results,
                batchIds = batchIds
            )
        }
        return results
    }

    /**
     * Returns the record stored under [contactId], creating it if absent.
     * A blank [contactId] yields null.
     */
    fun MutableMap<String, ContactRecord>.getOrCreateContact(contactId: String): ContactRecord? {
        // An empty id (the default used when the cursor column is null) yields null, so that row
        // is skipped. getOrPut returns the existing record, so several rows for one id accumulate
        // into one record.
        val id = contactId.takeIf { it.isNotEmpty() } ?: return null
        return getOrPut(id) { ContactRecord(id) }
    }

    @SuppressLint("MissingPermission")
    internal fun getProfile(
        contentResolver: ContentResolver,
        properties: Set<String>,
    ): Contact? {
        val uri = Profile.CONTENT_URI
        val mimeTypes = ContactQuery.mimeTypeFilter(properties)
        val photoOnly = isPhotoOnly(mimeTypes)
        val dataProps = ContactQuery.dataProjection(properties)
        val records = mutableMapOf<String, ContactRecord>()
        var id: String? = null

        // use returns the Unit value of the if, so the elvis only returns null when the query
        // returns no cursor. An empty cursor leaves id null and is caught below.
        contentResolver.query(
            uri,
            ContactQuery.contactProjection(properties, photoOnly),
            null,
            null,
            null
        )?.use { cur -> if (cur.moveToFirst()) {
            val profileId = CursorReader.getStringOrDefault(cur, Contacts._ID, "")
            id = profileId
            // Only the first profile row is read.
            val record = records.getOrPut(profileId) { ContactRecord(profileId) }
            ContactFields.fillFields(cur, properties, record)
            if (photoOnly) attachPhoto(record, contentResolver, CursorReader.getString(cur, Contacts.PHOTO_THUMBNAIL_URI))
        }} ?: return null

        // Null here means the profile cursor had no rows.
        val contactId = id ?: return null

        if (mimeTypes.isNotEmpty() && !photoOnly) {
            fetchInParallel(
                resolver = contentResolver,
                contactId = contactId,
                properties = properties,
                dataProps = dataProps,
                mimeTypes = mimeTypes,
                records = records
            )
        }

        val contact = records[contactId] ?: return null
        val data = RawContactsRepository.getRawContacts(contentResolver, contactId)
        contact.setData(data)
        // Runs after setData, so raw contact entries are added to the fully loaded record.
        if (properties.contains("identifiers")) {
            fillRawContactInfo(contentResolver, listOf(contactId), records)
        }
        return contact.toContact(properties, contentResolver)
    }

    /**
     * Merges each record of the partial map produced by a data-table query into the
     * matching record of [records], creating it when absent. Blank ids are skipped.
     */
    private fun mergeInto(
        records: MutableMap<String, ContactRecord>,
        other: Map<String, ContactRecord>,
    ) {
        // Ids already present are merged into the existing record rather than replaced.
        other.forEach { (id, record) -> records.getOrCreateContact(id)?.mergeFrom(record) }
    }

    /**
     * performs group-by mimetype and then parallel query on data table.
     */
    @SuppressLint("MissingPermission")
    private fun fetchInParallel(
        resolver: ContentResolver,
        contactId: String? = null,
        contactIds: List<String>? = null,
        rawContactIds: List<Long>? = null,
        accountKey: AccountKey? = null,
        properties: Set<String>,
        dataProps: List<String>,
        mimeTypes: Set<String>,
        records: MutableMap<String, ContactRecord>
    ) {
        val groups = partitionProperties(mimeTypes)
        // With no mimetypes there is nothing to query.
        if (groups.isEmpty()) return

        // A single group runs on the calling thread, which avoids a thread handoff and a blocking
        // wait.
        if (groups.size == 1) {
            // If there is only one group in the list, no need to do in parallel.
            mergeInto(records, queryDataMap(resolver, contactId, contactIds, rawContactIds, accountKey, properties, dataProps, groups.first()))
            return
        }

        val futures = groups.map { group ->
            executor.submit(Callable {
                loadDataMap(resolver, contactId, contactIds, rawContactIds, accountKey, properties, dataProps, group)
            })
        }
        // Each worker fills its own map, and all merging into the shared records happens here on
        // the calling thread, so records is never written concurrently. get() blocks in submission
        // order and rethrows a worker failure as an ExecutionException.
        futures.forEach { mergeInto(records, it.get()) }
    }

    /**
     * Runs on the shared executor.
     * Builds a partial [ContactRecord] map for a single mimetype sub-group.
     */
    @SuppressLint("MissingPermission")
    private fun loadDataMap(
        resolver: ContentResolver,
        contactId: String? = null,
        contactIds: List<String>? = null,
        rawContactIds: List<Long>? = null,
        accountKey: AccountKey? = null,
        properties: Set<String>,
        dataProps: List<String>,
        mimeTypes: Set<String>,
    ): Map<String, ContactRecord> {
        return queryDataMap(resolver, contactId, contactIds, rawContactIds, accountKey, properties, dataProps, mimeTypes)
    }

    /**
     * Builds the data selection via [DataQuery.buildSelection], executes the cursor query, and
     * populates a [ContactRecord] map using [ContactFields.fillDataFields].
     * Used by both parallel workers ([loadDataMap]) and the single-group fast path.
     */
    @SuppressLint("MissingPermission")
    private fun queryDataMap(
        resolver: ContentResolver,
        contactId: String?,
        contactIds: List<String>?,
        rawContactIds: List<Long>?,
        accountKey: AccountKey?,
        properties: Set<String>,
        dataProps: List<String>,
        mimeTypes: Set<String>,
    ): Map<String, ContactRecord> {
        val records = mutableMapOf<String, ContactRecord>()
        val selInfo = DataQuery.buildSelection(contactId, contactIds, rawContactIds, accountKey, mimeTypes, resolver)
        resolver.query(
            Data.CONTENT_URI,
            dataProps.toTypedArray(),
            selInfo.selection,
            selInfo.selectionArgs,
            null
        )?.use { cur -> if (cur.moveToFirst()) {
            do {
                val id = CursorReader.getStringOrDefault(cur, Data.CONTACT_ID, "")
                val record = records.getOrCreateContact(id)
                // Rows with an empty contact id are ignored.
                if (record != null) ContactFields.fillDataFields(cur, properties, record)
            } while (cur.moveToNext())
        }}
        return records
    }

    /**
     * Returns true when the only requested mimetype is [Photo.CONTENT_ITEM_TYPE].
     * In that case the data-table query is skipped entirely; the photo URI is taken directly from
     * [Contacts.PHOTO_THUMBNAIL_URI].
     */
    private fun isPhotoOnly(mimeTypes: Set<String>) =
        mimeTypes.size == 1 && mimeTypes.contains(Photo.CONTENT_ITEM_TYPE)

    /**
     * Partitions [mimeTypes] into at most 4 groups of mimetypes,
     * so that each resulting group becomes one data-table query.
     *
     * Example: given {name, phone, email}, each of
     * the three MIME types gets its own data query — all run in parallel.
     */
    private fun partitionProperties(
        mimeTypes: Set<String>,
    ): List<Set<String>> {
        // Guards the division below, since batchCount would be 0.
        if (mimeTypes.isEmpty()) return emptyList()
        val list = mimeTypes.toList()
        // At most 4 groups, matching the 4 threads of the executor, so every group of one call can
        // run at once.
        val batchCount = min(4, list.size)
        // Ceiling division, so the chunks never outnumber batchCount. For example, 5 mimetypes
        // give batchCount 4 and batchSize (5+3)/4 = 2, so the groups are [2, 2, 1]: three queries,
        // not four.
        val batchSize = (list.size + batchCount - 1) / batchCount
        return list.chunked(batchSize).map { it.toSet() }
    }

    /**
     * returns all the data row for specified contact, in raw form. (unmapped, no reverse-lookup,...)
     * suitable for getting some custom fields, such as contactID, Note, Nickname, ...
     */
    @SuppressLint("MissingPermission")
    internal fun getContactData(contentResolver: ContentResolver, contactId: String): Map<String, List<Map<String, Any?>>>? {
        val result = mutableMapOf<String, MutableList<Map<String, Any?>>>()

        contentResolver.query(
            Data.CONTENT_URI,
            null,
            "${Data.CONTACT_ID} = ? AND ${Data.IN_VISIBLE_GROUP} = 1",
            arrayOf(contactId),
            null,
        )?.use { cur ->
            if (cur.moveToFirst()) do {
                val row = mutableMapOf<String, Any?>()
                // Each value keeps its column's storage type, so numbers stay numbers instead of
                // being read as strings.
                for (i in 0 until cur.columnCount) {
                    val col = cur.getColumnName(i)
                    row[col] = when (cur.getType(i)) {
                        Cursor.FIELD_TYPE_NULL -> null
                        Cursor.FIELD_TYPE_INTEGER -> cur.getLong(i)
                        Cursor.FIELD_TYPE_FLOAT -> cur.getDouble(i)
                        Cursor.FIELD_TYPE_STRING -> cur.getString(i)
                        // Blobs are returned as Base64 text without line breaks so the row map
                        // holds only plain values.
                        Cursor.FIELD_TYPE_BLOB -> Base64.encodeToString(cur.getBlob(i), Base64.NO_WRAP)
                        else -> cur.getString(i)
                    }
                }
                val mimetype = CursorReader.getStringOrDefault(cur, Data.MIMETYPE, "")
                // Rows are grouped by mimetype, and rows without a mimetype are left out.
                if (mimetype.isNotEmpty()) result.getOrPut(mimetype) { mutableListOf() }.add(row)
            }
            while (cur.moveToNext())
        }
        // No matching rows gives null rather than an empty map.
        return if (result.isEmpty()) null else result
    }
}
