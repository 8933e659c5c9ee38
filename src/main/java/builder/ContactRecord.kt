/*
 * Accumulates one contact's fields, photo, typed data entries and raw contacts while cursors are
 * read, possibly from several queries joined with mergeFrom, and then builds a Contact. toContact
 * keeps only the entry kinds whose property was requested, sorts each kind through ContactQuery,
 * and includes the photo only when "photoThumbnail" is requested.
 */
package builder

import android.content.ContentResolver
import contacts.ContactLevelFields
import contacts.ContactQuery
import entity.RawContactInfo
import models.AddressEntry
import models.Contact
import models.DataEntry
import models.DataKind
import models.EmailEntry
import models.EventEntry
import models.NoteEntry
import models.OrganizationEntry
import models.PhoneEntry
import models.RelationEntry
import models.SocialMediaEntry
import models.WebsiteEntry
import photos.ContactPhoto

/**
 * Collects what the queries read of one contact, then turns it into a [Contact].
 */
class ContactRecord(val id: String) {
    var fields: ContactLevelFields? = null
    var photo: ContactPhoto? = null
    /**
     * Keyed by data kind. Each list grows in read order until toContact sorts it.
     */
    val entries = mutableMapOf<DataKind, MutableList<DataEntry>>()
    val rawContacts = mutableListOf<RawContactInfo>()
    /**
     * Set only through setData. Otherwise it stays empty and goes into the Contact as it is.
     */
    private var rawContactIds: List<Long> = emptyList()

    /** Keeps the contact's raw contact ids. */
    fun setData(rawContactIds: List<Long>) {
        this.rawContactIds = rawContactIds
    }

    /** Adds the entries and the photo that [other] read of the same contact. */
    fun mergeFrom(other: ContactRecord) {
        // Entries of a kind already present are appended after this record's own, not matched
        // against them.
        other.entries.forEach { (kind, list) -> entries.getOrPut(kind) { mutableListOf() } += list }
        // The other photo is merged into this one through mergeWith, or taken as it is when this
        // record has none. The other record's fields and raw contacts are not copied.
        other.photo?.let { photo = photo?.mergeWith(it) ?: it }
    }

    /** The contact with the requested [properties], each list deduplicated and sorted. */
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    fun toContact(properties: Set<String>, resolver: ContentResolver): Contact {
        // The unchecked casts rely on each kind's list holding only that kind's entry class. For
        // example, properties {"phone"} keep only the kinds whose property is "phone".
        val sorted = entries.filterKeys { it.property in properties }.mapValues { (kind, list) ->
            when (kind) {
                DataKind.PHONE -> ContactQuery.sortPhones(list as List<PhoneEntry>)
                DataKind.EMAIL -> ContactQuery.sortEmails(list as List<EmailEntry>)
                DataKind.ADDRESS -> ContactQuery.sortAddresses(list as List<AddressEntry>)
                DataKind.ORGANIZATION -> ContactQuery.sortOrganizations(list as List<OrganizationEntry>)
                DataKind.WEBSITE -> ContactQuery.sortWebsites(list as List<WebsiteEntry>)
                DataKind.SOCIAL_MEDIA -> ContactQuery.sortSocialMedias(list as List<SocialMediaEntry>)
                DataKind.EVENT -> ContactQuery.sortEvents(list as List<EventEntry>)
                DataKind.RELATION -> ContactQuery.sortRelations(list as List<RelationEntry>)
                DataKind.NOTE -> ContactQuery.sortNotes(list as List<NoteEntry>)
                else -> list
            }
        }
        // Missing contact-level fields become an all-null ContactLevelFields rather than null.
        return Contact(
            id = id,
            fields = fields ?: ContactLevelFields(null, null, null, null, null, null),
            photo = photo.takeIf { "photoThumbnail" in properties },
            entries = sorted,
            rawContacts = rawContacts,
            rawContactIds = rawContactIds,
            properties = properties,
        )
    }
}
