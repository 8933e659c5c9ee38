/*
 * Looks up raw contacts in the RawContacts table and picks the account that new raw contacts go
 * into. Every lookup funnels through queryRawContacts, which queries in chunks through
 * BatchOperations.forEachChunk and returns (contact id, raw contact id) pairs. The public
 * functions group those pairs, project one side of them or deduplicate them. Passing an account
 * narrows the rows to that account's type and name.
 */
package contacts

import accounts.AccountKey
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.provider.ContactsContract
import android.provider.ContactsContract.RawContacts
import app.contacts.BatchOperations
import models.Contact

/** The raw contacts behind contacts, and the accounts they belong to. */
object RawContactsRepository {

    /** The account that new raw contacts go to: the device's default, else the local account. */
    fun getDefaultAccount(resolver: ContentResolver): AccountKey {
        // A null default account gives AccountKey(null, null), the local account.
        val account = ContactsContract.Settings.getDefaultAccount(resolver)
        return AccountKey(account?.type, account?.name)
    }

    /** A contact's raw contact ids. */
    fun getRawContacts(resolver: ContentResolver, contactId: String): List<Long> =
        getRawContactsMap(resolver, listOf(contactId))[contactId].orEmpty()

    /** The raw contact ids of each contact that has any. */
    fun getRawContactsMap(resolver: ContentResolver, contactIds: List<String>): Map<String, List<Long>> =
        queryRawContacts(resolver, contactIds, null).groupBy({ it.first }, { it.second })

    /**
     * The raw contact that an update writes to: the contact's first, or a new one in [account]
     * when it has none.
     */
    fun ensureRawContactId(
        resolver: ContentResolver,
        contact: Contact,
        contactDbId: String,
        rawContactIds: List<Long>,
        account: () -> AccountKey,
    ): Long {
        // An existing raw contact wins, so account is invoked only when a new one must be
        // inserted.
        rawContactIds.firstOrNull()?.let { return it }
        val key = account()
        val values = ContentValues().apply {
            put(RawContacts.ACCOUNT_TYPE, key.type)
            put(RawContacts.ACCOUNT_NAME, key.name)
        }
        // The new row's id is parsed from the returned URI; the !! throws when the insert returns
        // null.
        return ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values)!!)
    }

    /**
     * Only raw contacts in accountKey count, so a contact with none there gives an empty list.
     */
    fun rawContactIdsForContact(contentResolver: ContentResolver, accountKey: AccountKey, contactId: String): List<Long> =
        rawContactIdsForContacts(contentResolver, accountKey, listOf(contactId))

    fun rawContactIdsForContacts(contentResolver: ContentResolver, accountKey: AccountKey, contactIds: List<String>): List<Long> =
        queryRawContacts(contentResolver, contactIds, accountKey).map { it.second }

    /** The given contacts that have a raw contact in [accountKey]. */
    fun getIdsForAccount(contentResolver: ContentResolver, accountKey: AccountKey, contactIds: List<String>): List<String> =
        queryRawContacts(contentResolver, contactIds, accountKey).map { it.first }.distinct()

    /** (contact id, raw contact id) of the given contacts' raw contacts, in [accountKey] when given. */
    private fun queryRawContacts(
        resolver: ContentResolver,
        contactIds: List<String>,
        accountKey: AccountKey?,
    ): List<Pair<String, Long>> {
        // Pairs follow chunk order, then cursor order within each chunk. A contact with several
        // raw contacts gives several pairs.
        val rows = mutableListOf<Pair<String, Long>>()
        BatchOperations.forEachChunk(contactIds) { chunk ->
            var selection = "${RawContacts.CONTACT_ID} IN (${chunk.joinToString(",") { "?" }})"
            // Args line up with the IN placeholders first, then type and name, so ids [5, 6] with
            // an account give [5, 6, type, name].
            val args = chunk.toMutableList<String?>()
            if (accountKey != null) {
                selection += " AND ${RawContacts.ACCOUNT_TYPE} = ? AND ${RawContacts.ACCOUNT_NAME} = ?"
                args += listOf(accountKey.type, accountKey.name)
            }
            // A null cursor adds nothing for that chunk.
            resolver.query(
                RawContacts.CONTENT_URI,
                arrayOf(RawContacts.CONTACT_ID, RawContacts._ID),
                selection,
                args.toTypedArray(),
                null,
            )?.use { cursor ->
                while (cursor.moveToNext()) rows += cursor.getString(0) to cursor.getLong(1)
            }
        }
        return rows
    }
}
