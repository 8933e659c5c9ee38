/*
 * Turns a set of requested property names into query inputs for Android's contacts provider, then
 * cleans up the parsed results. The same include strings drive contactProjection (Contacts table
 * columns), dataProjection (Data table columns) and mimeTypeFilter (which Data row kinds to keep),
 * so a property added to one of these needs matching handling in the others. After rows are parsed
 * into model entries, the sort functions order each kind; phones and emails are deduplicated first
 * and then listed primary entries first.
 */
package contacts

import android.provider.ContactsContract
import models.AddressEntry
import models.EmailEntry
import models.EventEntry
import models.NoteEntry
import models.OrganizationEntry
import models.PhoneEntry
import models.RelationEntry
import models.SocialMediaEntry
import models.WebsiteEntry
import java.util.Locale

/** Projections, MIME filters, deduplication and sorting. */
internal object ContactQuery {
    /**
     * Property names the projection builders recognise. "identifiers" is not in this set, so
     * passing only this set adds no LOOKUP_KEY column.
     */
    val allProperties = setOf(
        "name", "phone", "email", "address", "organization",
        "website", "socialMedia", "event", "relation", "note",
        "favorite", "ringtone", "sendToVoicemail", "timestamp",
        "photoThumbnail",
    )

    /**
     * Builds the column array for the Contacts table. Optional columns are appended in a fixed
     * order, so their positions shift with include: include={"timestamp"} gives three columns,
     * with the timestamp at index 2, while adding "favorite" moves it to index 3.
     */
    fun contactProjection(include: Set<String>, needsThumb: Boolean): Array<String> {
        // The id and primary display name are always requested, whatever include holds, even if
        // include is empty.
        val cols = mutableListOf(
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
        )
        if ("favorite" in include)        cols += ContactsContract.Contacts.STARRED
        if ("ringtone" in include)        cols += ContactsContract.Contacts.CUSTOM_RINGTONE
        if ("sendToVoicemail" in include) cols += ContactsContract.Contacts.SEND_TO_VOICEMAIL
        if ("timestamp" in include)       cols += ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP
        if ("identifiers" in include)     cols += ContactsContract.Contacts.LOOKUP_KEY
        // This depends on needsThumb, not on "photoThumbnail" in include; dataProjection uses that
        // key separately to request the full photo column.
        if (needsThumb)                   cols += ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI
        return cols.toTypedArray()
    }

    /**
     * Builds the Data table columns. The four leading columns are always present: they tie each
     * row to its contact and raw contact, and MIMETYPE tells the row kinds apart. In
     * ContactsContract, the per-kind constants are aliases of the generic data1 to data15 columns.
     * Phone.NUMBER and Email.ADDRESS, for example, both name data1, so the returned list can hold
     * the same column name more than once when several kinds are requested.
     */
    fun dataProjection(include: Set<String>): List<String> {
        val cols = mutableListOf(
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data._ID,
            ContactsContract.Data.RAW_CONTACT_ID,
        )
        // PHOTO is the photo blob column on Photo rows. This is separate from the thumbnail URI
        // that contactProjection can request.
        if ("photoThumbnail" in include) cols += ContactsContract.CommonDataKinds.Photo.PHOTO
        // The nickname value on the Nickname rows admitted by mimeTypeFilter sits in data1, the
        // same column that StructuredName.DISPLAY_NAME names. No separate nickname column is
        // added.
        if ("name" in include) {
            cols += listOf(
                ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
            )
        }
        if ("phone" in include) {
            cols += listOf(
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
            )
        }
        if ("email" in include) {
            cols += listOf(
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.TYPE,
                ContactsContract.CommonDataKinds.Email.LABEL,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
            )
        }
        if ("address" in include) {
            cols += listOf(
                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
            )
        }
        if ("organization" in include) {
            cols += listOf(
                ContactsContract.CommonDataKinds.Organization.COMPANY,
                ContactsContract.CommonDataKinds.Organization.TITLE,
                ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
                ContactsContract.CommonDataKinds.Organization.SYMBOL,
                ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
                ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION,
            )
        }
        if ("website" in include) {
            cols += listOf(
                ContactsContract.CommonDataKinds.Website.URL,
                ContactsContract.CommonDataKinds.Website.TYPE,
                ContactsContract.CommonDataKinds.Website.LABEL,
            )
        }
        // Im.DATA holds the handle itself. PROTOCOL and CUSTOM_PROTOCOL say which service it
        // belongs to.
        if ("socialMedia" in include) {
            cols += listOf(
                ContactsContract.CommonDataKinds.Im.DATA,
                ContactsContract.CommonDataKinds.Im.PROTOCOL,
                ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
            )
        }
        if ("event" in include) {
            cols += listOf(
                ContactsContract.CommonDataKinds.Event.START_DATE,
                ContactsContract.CommonDataKinds.Event.TYPE,
                ContactsContract.CommonDataKinds.Event.LABEL,
            )
        }
        if ("relation" in include) {
            cols += listOf(
                ContactsContract.CommonDataKinds.Relation.NAME,
                ContactsContract.CommonDataKinds.Relation.TYPE,
                ContactsContract.CommonDataKinds.Relation.LABEL,
            )
        }
        if ("note" in include) {
            cols += listOf(ContactsContract.CommonDataKinds.Note.NOTE)
        }
        return cols
    }

    /**
     * Lists the MIME types of the Data rows to keep, using the same keys as dataProjection.
     * Contacts-level keys such as "favorite" or "timestamp" add nothing here, so an include
     * holding only those yields an empty set.
     */
    fun mimeTypeFilter(include: Set<String>): Set<String> {
        val types = mutableSetOf<String>()
        if ("photoThumbnail" in include) types += ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
        // "name" admits two row kinds, structured names and nicknames.
        if ("name" in include) {
            types += ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
            types += ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
        }
        if ("phone" in include) types += ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        if ("email" in include) types += ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
        if ("address" in include) types += ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
        if ("organization" in include) types += ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
        if ("website" in include) types += ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
        if ("socialMedia" in include) types += ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE
        if ("event" in include) types += ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
        if ("relation" in include) types += ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE
        if ("note" in include) types += ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
        return types.toSet()
    }

    /**
     * Keeps the first entry for each (digits, type code, type label) triple and preserves input
     * order. Example: two "5551234" mobile entries with no label collapse into the first, while
     * "5551234" typed home is kept.
     */
    fun dedupePhones(values: List<PhoneEntry>): List<PhoneEntry> {
        val seen = HashSet<Triple<String, Any?, Any?>>()
        val out = ArrayList<PhoneEntry>()
        for (p in values) {
            // Dedupe only rows with digits; null-digit rows pass through.
            val d = p.digits
            // Entries without digits skip the seen set, so several of them can all survive.
            if (d == null) { out += p; continue } // can't dedupe without digits; keep as-is
            // HashSet.add returns false for a triple already seen, which drops the later
            // duplicate.
            if (seen.add(Triple(d, p.type.code, p.type.label))) out += p
        }
        return out
    }

    /**
     * Same first-wins rule as dedupePhones, keyed on the normalised address text.
     */
    fun dedupeEmails(values: List<EmailEntry>): List<EmailEntry> {
        val seen = HashSet<Triple<String, Any?, Any?>>()
        val out = ArrayList<EmailEntry>()
        for (e in values) {
            val d = e.address.trim().lowercase(Locale.ROOT)
            // Blank addresses are never recorded, so every blank entry passes through.
            if (d.isEmpty()) { out += e; continue }
            if (seen.add(Triple(d, e.type.code, e.type.label))) out += e
        }
        return out
    }

    // ===== sorting =====

    /** Sorts by the selected key; a missing key sorts as the empty string. */
    fun <T> sortBy(values: List<T>, selector: (T) -> String?): List<T> =
        values.sortedBy { selector(it) ?: "" }

    /** Sorts primary entries first, then by the selected key (missing key as empty string). */
    fun <T> sortByPrimaryThenKey(values: List<T>, primary: (T) -> Boolean?, key: (T) -> String?): List<T> =
        values.sortedWith(compareBy<T>({ primary(it) != true }, { key(it) ?: "" }))

    // ===== sort functions (one per subtype) =====

    /** Dedupes phones, then sorts primary-then-key. */
    fun sortPhones(values: List<PhoneEntry>): List<PhoneEntry> =
        sortByPrimaryThenKey(dedupePhones(values), { it.primary }, { it.sortKey?.value })

    /** Dedupes by normalized address and type, then sorts primary-then-key. */
    fun sortEmails(values: List<EmailEntry>): List<EmailEntry> =
        sortByPrimaryThenKey(dedupeEmails(values), { it.primary }, { it.sortKey?.value })

    /**
     * The sortBy calls below keep no dedupe step and compare strings case-sensitively by character
     * code, so "Zed" sorts before "alpha". Entries with a missing label come first, because they
     * sort as the empty string. Because Kotlin's sortedBy is stable, ties keep their input order.
     */
    fun sortSocialMedias(values: List<SocialMediaEntry>): List<SocialMediaEntry> =
        sortBy(values) { it.label?.value }

    fun sortWebsites(values: List<WebsiteEntry>): List<WebsiteEntry> =
        sortBy(values) { it.url?.value }

    /**
     * Orders by company name only; entries with equal companies keep their input order.
     */
    fun sortOrganizations(values: List<OrganizationEntry>): List<OrganizationEntry> =
        sortBy(values) { it.company?.value }

    /**
     * Orders by the formatted address string, not by any structured component such as city or
     * country.
     */
    fun sortAddresses(values: List<AddressEntry>): List<AddressEntry> =
        sortBy(values) { it.formatted?.value }

    /**
     * Orders by the stored date text lexically. This matches chronological order only when the
     * dates share a fixed-width, year-first layout, such as 2020-01-05 before 2020-11-30.
     */
    fun sortEvents(values: List<EventEntry>): List<EventEntry> =
        sortBy(values) { it.date?.value }

    /**
     * Orders by the related person's name text.
     */
    fun sortRelations(values: List<RelationEntry>): List<RelationEntry> =
        sortBy(values) { it.name?.value }

    /**
     * Orders by the full note text, so notes sharing an opening sort by their later characters.
     */
    fun sortNotes(values: List<NoteEntry>): List<NoteEntry> =
        sortBy(values) { it.text?.value }
}
