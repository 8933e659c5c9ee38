/*
 * Builds SQL selections and positional arguments for queries on the contacts Data table. Every
 * selection requires IN_VISIBLE_GROUP = 1 and joins its filters with AND. The general builder may
 * call RawContactsRepository to turn an account plus contact ids into raw contact ids.
 */
package contacts

import android.content.ContentResolver
import android.provider.ContactsContract
import android.provider.ContactsContract.Data
import accounts.AccountKey

object DataQuery {
    fun buildSelectionForIds(
        contactIds: List<String>?,
        field: String = Data._ID,
    ): QuerySelection {
        fun placeholderForIdValue(value: String): String = "?"
        val filters = mutableListOf("${ContactsContract.Data.IN_VISIBLE_GROUP} = 1")
        // Null and empty lists are treated alike; then the selection is only the visibility filter
        // and the args are null.
        val ids = if (!contactIds.isNullOrEmpty()) contactIds else emptyList()
        if (ids.isNotEmpty()) {
            // For ids ["3","7"] this gives "_id IN (?,?)" with args ["3","7"].
            val placeholders = ids.joinToString(",") { placeholderForIdValue(it) }
            filters.add("$field IN ($placeholders)")
        }
        return QuerySelection(
            selection = filters.joinToString(" AND "),
            selectionArgs = if (ids.isNotEmpty()) ids.toTypedArray() else null,
        )
    }

    fun buildSelection(
        contactId: String?,
        contactIds: List<String>?,
        rawContactIds: List<Long>?,
        accountKey: AccountKey?,
        mimeTypes: Set<String>?,
        contentResolver: ContentResolver,
    ): QuerySelection {
        fun placeholderForContactIdValue(id: String): String = "?"
        fun placeholderForMimeType(mimeType: String): String = "?"
        fun placeholderForRawContactId(id: Long): String = "?"
        val filters = mutableListOf<String>()
        val args = mutableListOf<String>()

        // contactId wins over contactIds; when both are present, the list is ignored.
        when {
            contactId != null -> {
                filters.add("${Data.CONTACT_ID} = ?")
                args.add(contactId)
            }

            !contactIds.isNullOrEmpty() -> {
                val placeholders = contactIds.joinToString(",") { placeholderForContactIdValue(it) }
                filters.add("${Data.CONTACT_ID} IN ($placeholders)")
                args.addAll(contactIds)
            }
        }
        // Only visible contacts
        filters.add("${ContactsContract.Data.IN_VISIBLE_GROUP} = 1")

        if (!mimeTypes.isNullOrEmpty()) {
            val placeholders = mimeTypes.joinToString(",") { placeholderForMimeType(it) }
            filters.add("${Data.MIMETYPE} IN ($placeholders)")
            args.addAll(mimeTypes)
        }

        // Explicit rawContactIds skip the account lookup even when empty; the account lookup runs
        // only when rawContactIds is null.
        val rawIds = when {
            rawContactIds != null -> rawContactIds
            // The account lookup uses contactIds only when contactId is null; otherwise the list
            // was ignored above and the next branch runs.
            accountKey != null && !contactIds.isNullOrEmpty() ->
                RawContactsRepository.rawContactIdsForContacts(
                    contentResolver = contentResolver,
                    accountKey = accountKey,
                    contactIds = contactIds,
                )

            accountKey != null && contactId != null ->
                RawContactsRepository.rawContactIdsForContact(
                    contentResolver = contentResolver,
                    accountKey = accountKey,
                    contactId = contactId,
                )

            else -> null
        }
        // An empty or null id set adds no raw-contact filter.
        if (!rawIds.isNullOrEmpty()) {
            val placeholders = rawIds.joinToString(",") { placeholderForRawContactId(it) }
            filters.add("${Data.RAW_CONTACT_ID} IN ($placeholders)")
            args.addAll(rawIds.map { it.toString() })
        }

        // Example: contactId "5", MIME types {A,B}, raw ids [10,11] gives "CONTACT_ID = ? AND
        // IN_VISIBLE_GROUP = 1 AND MIMETYPE IN (?,?) AND RAW_CONTACT_ID IN (?,?)" with args
        // ["5",A,B,"10","11"].
        return QuerySelection(
            selection = filters.joinToString(" AND "),
            selectionArgs = if (args.isNotEmpty()) args.toTypedArray() else null,
        )
    }
}
