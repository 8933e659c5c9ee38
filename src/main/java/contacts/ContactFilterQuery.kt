/*
 * Turns a filter map into a list of contact ids by querying the contacts provider by listed ids,
 * name, phone, email or group. Each query builds a URI, a projection and a selection with ?
 * placeholders and hands them to queryContactIds, which reads one id column into a distinct list.
 * filterContacts picks the single query that runs. A null id list comes from no filter or no
 * recognised key, while a query that matches nothing gives an empty list.
 */
package contacts

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data

/**
 * Each query returns distinct contact ids as strings, in the order the cursor first yields them.
 */
object ContactFilterQuery {

    /**
     * Query contacts by email address.
     */
    fun queryByEmail(contentResolver: ContentResolver, emailFilter: String): List<String> {
        val uri = Email.CONTENT_URI
        return queryContactIds(
            contentResolver = contentResolver,
            uri = uri,
            contactIdColumn = Email.CONTACT_ID,
            projection = arrayOf(Email.CONTACT_ID),
            selection = "${Email.ADDRESS} LIKE ?",
            selectionArgs = arrayOf("%$emailFilter%"),
        )
    }

    /**
     * Query contacts by display name using Contacts filter URI.
     */
    fun queryByName(contentResolver: ContentResolver, nameFilter: String): List<String> {
        // Encoding keeps spaces or slashes in the name inside one path segment, and the provider
        // does the name matching.
        val uri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(nameFilter))
        // IN_VISIBLE_GROUP = 1 drops contacts that belong to no visible group.
        return queryContactIds(
            contentResolver = contentResolver,
            uri = uri,
            contactIdColumn = Contacts._ID,
            projection = arrayOf(Contacts._ID),
            selection = "${Contacts.IN_VISIBLE_GROUP} = 1",
        )
    }

    /**
     * Query contacts by phone number (matches normalized and raw formats).
     */
    fun queryByPhone(contentResolver: ContentResolver, phoneFilter: String): List<String> {
        // The same filter is bound to both placeholders. For example, "7946" matches a stored "+44
        // 20 7946 0000" as a substring.
        val uri = Phone.CONTENT_URI
        return queryContactIds(
            contentResolver = contentResolver,
            uri = uri,
            contactIdColumn = Phone.CONTACT_ID,
            projection = arrayOf(Phone.CONTACT_ID),
            selection = "${Phone.NUMBER} LIKE ? OR ${Phone.NORMALIZED_NUMBER} LIKE ?",
            selectionArgs = arrayOf("%$phoneFilter%", "%$phoneFilter%"),
        )
    }

    /**
     * Query contacts by group membership.
     */
    fun queryByGroup(
        contentResolver: ContentResolver,
        groupIds: List<String>,
        contactIdsFilter: List<String>?,
    ): List<String> {

        // One "?" per value, so values are passed only through args.
        fun placeholderForGroupId(id: String): String = "?"
        // The id arguments are ignored; only the number of placeholders they produce matters.
        fun placeholderForContactId(id: String): String = "?"

        val uri = ContactsContract.Data.CONTENT_URI
        val placeholders = groupIds.joinToString(",") { placeholderForGroupId(it) }
        val selectionParts = mutableListOf<String>()
        val args = mutableListOf<String>()
        // Args must follow placeholder order: group ids, then contact ids, then the mime type. For
        // example, groups [3,4] and contact [9] give args [3,4,9,type].
        selectionParts.add("${GroupMembership.GROUP_ROW_ID} IN ($placeholders)")
        args.addAll(groupIds)
        // A null or empty filter adds no contact restriction.
        if (!contactIdsFilter.isNullOrEmpty()) {
            val idPlaceholders = contactIdsFilter.joinToString(",") { placeholderForContactId(it) }
            selectionParts.add("${GroupMembership.CONTACT_ID} IN ($idPlaceholders)")
            args.addAll(contactIdsFilter)
        }
        // GROUP_ROW_ID is a generic data column shared with other mime types, so rows are limited
        // to group memberships.
        selectionParts.add("${Data.MIMETYPE} = ?")
        args.add(GroupMembership.CONTENT_ITEM_TYPE)

        // Parts are joined with AND, so a row must match the groups, the optional contact ids and
        // the mime type all at once.
        val selection = selectionParts.joinToString(" AND ")
        return queryContactIds(
            contentResolver = contentResolver,
            uri = uri,
            contactIdColumn = GroupMembership.CONTACT_ID,
            projection = arrayOf(GroupMembership.CONTACT_ID),
            selection = selection,
            selectionArgs = args.toTypedArray(),
        )
    }

    /**
     * Exactly one criterion is applied. A map holding both "name" and "phone" searches by name
     * alone.
     */
    fun filterContacts(
        contentResolver: ContentResolver,
        filter: Map<*, *>?,
    ): FilterResult {
        // A null filter yields a null id list.
        filter ?: return FilterResult(null)

        // Only the first non-null key is used, checked in the order id, name, phone, email, group.
        // Any other keys are ignored.
        val contactIds: List<String>? = when {
            // An "id" value that is not a List gives null rather than throwing. Listed ids are
            // returned as given, with no query.
            filter["id"] != null -> filter["id"] as? List<String>
            // The name, phone, email and group values are cast with as, so a value of another type
            // throws ClassCastException.
            filter["name"] != null -> queryByName(contentResolver, filter["name"] as String)
            filter["phone"] != null -> queryByPhone(contentResolver, filter["phone"] as String)
            filter["email"] != null -> queryByEmail(contentResolver, filter["email"] as String)
            // A group filter takes one group id and adds no contact restriction.
            filter["group"] != null -> queryByGroup(contentResolver, listOf(filter["group"] as String), null)
            else -> null
        }

        return FilterResult(contactIds)
    }

    /**
     * Helper to query contact IDs with a projection and an optional selection.
     *
     * The result is deduplicated.
     */
    fun queryContactIds(
        contentResolver: ContentResolver,
        uri: Uri,
        contactIdColumn: String,
        projection: Array<String>,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
    ): List<String> {
        // A null cursor gives an empty list.
        val cursor: Cursor = contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            null,
        ) ?: return emptyList()

        // use closes the cursor on every return, including the early one for a missing column.
        cursor.use {
            val col = it.getColumnIndex(contactIdColumn)
            // A missing column gives an empty list rather than reading index -1.
            if (col < 0) return emptyList()
            // An insertion-ordered set keeps a contact matched by several rows, such as two
            // numbers, only once, at its first position.
            val ids = buildSet {
                while (it.moveToNext()) {
                    val id = it.getString(col)
                    // Null ids are skipped.
                    if (id != null) add(id)
                }
            }
            return ids.toList()
        }
    }

}
