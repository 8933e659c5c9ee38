/*
 * Describes each kind of contacts-provider data row: its mimetype, the map key and column of each
 * value, and the entry class that wraps it. DataKind.fromMap turns one caller map into an entry by
 * keeping only the fields whose value has the field's type, then calling the kind's constructor
 * with no data id or raw contact id. forMimeType picks the kind for a row read from the provider.
 * The entry classes read their values back out of the same map under the field keys: as Text for
 * sorting, as a digit string for phones, or as a type code with a label.
 */
package models

import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Im
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Relation
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website

/** A text value of an entry, as the sorts read it. */
@JvmInline
value class Text(val value: String)

/** A row's type code and the label that names a custom type. */
data class EntryType(val code: Int?, val label: String?)

/**
 * Selects how Field.fromMap converts a caller value; a value of any other type is dropped rather
 * than converted.
 */
enum class FieldType { TEXT, INT, BOOL }

/** One value of an entry: its key in the contact map and its column in the data row. */
class Field(val key: String, val column: String, val type: FieldType = FieldType.TEXT) {
    /** The map value in this field's type, or null when it has another type. */
    fun fromMap(value: Any?): Any? = when (type) {
        // Only a String is kept; a number under a text key gives null, so the field is left out of
        // the entry.
        FieldType.TEXT -> value as? String
        // Any Number is narrowed with toInt, so a Double 2.9 gives 2 and a Long 2 gives 2.
        FieldType.INT -> (value as? Number)?.toInt()
        // Only a real Boolean is kept; the string "true" gives null.
        FieldType.BOOL -> value as? Boolean
    }
}

/**
 * One data row of a contact: its values under their map keys, with the row's data id and raw
 * contact id when it was read from the provider.
 */
open class DataEntry(val values: Map<String, Any?>, val dataId: Long? = null, val rawContactId: Long? = null) {
    /**
     * Entries built by DataKind.fromMap hold an Int under "type" and a String under "label", or
     * neither. A map holding other types under these keys makes this getter throw
     * ClassCastException.
     */
    val type: EntryType get() = EntryType(values["type"] as Int?, values["label"] as String?)
    /**
     * Null for kinds without an isPrimary field and for rows that lack one.
     */
    val primary: Boolean? get() = values["isPrimary"] as Boolean?

    protected fun textOf(key: String): Text? = (values[key] as String?)?.let(::Text)
}

class PhoneEntry(values: Map<String, Any?>, dataId: Long? = null, rawContactId: Long? = null) :
    DataEntry(values, dataId, rawContactId) {
    /** The number's digits, which tell duplicates apart; null when it has none. */
    val digits: String? get() = (values["number"] as String?)?.filter(Char::isDigit)?.ifEmpty { null }
    /**
     * Reads the number as written, not its digits, so "555 0101" and "(555) 0101" give different
     * keys.
     */
    val sortKey: Text? get() = textOf("number")
}

class EmailEntry(values: Map<String, Any?>, dataId: Long? = null, rawContactId: Long? = null) :
    DataEntry(values, dataId, rawContactId) {
    /**
     * Never null: a missing address reads as the empty string.
     */
    val address: String get() = values["address"] as String? ?: ""
    /**
     * Unlike address, this is null when the entry has no address.
     */
    val sortKey: Text? get() = textOf("address")
}

class AddressEntry(values: Map<String, Any?>, dataId: Long? = null, rawContactId: Long? = null) :
    DataEntry(values, dataId, rawContactId) {
    /**
     * Only the formatted text; the street, city and other parts stay in values.
     */
    val formatted: Text? get() = textOf("formatted")
}

class OrganizationEntry(values: Map<String, Any?>, dataId: Long? = null, rawContactId: Long? = null) :
    DataEntry(values, dataId, rawContactId) {
    /**
     * Only the company; title, department and the rest stay in values.
     */
    val company: Text? get() = textOf("company")
}

class WebsiteEntry(values: Map<String, Any?>, dataId: Long? = null, rawContactId: Long? = null) :
    DataEntry(values, dataId, rawContactId) {
    val url: Text? get() = textOf("url")
}

class SocialMediaEntry(values: Map<String, Any?>, dataId: Long? = null, rawContactId: Long? = null) :
    DataEntry(values, dataId, rawContactId) {
    /**
     * Reads the "label" key, which for SOCIAL_MEDIA holds the Im.CUSTOM_PROTOCOL column from
     * typed, not the user name.
     */
    val label: Text? get() = textOf("label")
}

class EventEntry(values: Map<String, Any?>, dataId: Long? = null, rawContactId: Long? = null) :
    DataEntry(values, dataId, rawContactId) {
    /**
     * The start date as its stored text, so comparing two dates compares strings.
     */
    val date: Text? get() = textOf("date")
}

class RelationEntry(values: Map<String, Any?>, dataId: Long? = null, rawContactId: Long? = null) :
    DataEntry(values, dataId, rawContactId) {
    /**
     * The related person's name from Relation.NAME, not the relation's type.
     */
    val name: Text? get() = textOf("name")
}

class NoteEntry(values: Map<String, Any?>, dataId: Long? = null, rawContactId: Long? = null) :
    DataEntry(values, dataId, rawContactId) {
    /**
     * Reads the "note" key, which NOTE maps to Note.NOTE.
     */
    val text: Text? get() = textOf("note")
}

/**
 * Adds the "type" and "label" fields that every typed kind shares: the type column read as an Int
 * and the label column as text. SOCIAL_MEDIA passes its protocol and custom protocol columns here.
 */
private fun typed(typeColumn: String, labelColumn: String) =
    listOf(Field("type", typeColumn, FieldType.INT), Field("label", labelColumn))

/**
 * The kinds of data row, each under the property (a name of ContactQuery.allProperties) that asks
 * for it. "name" holds two kinds, the structured name and the nickname, in one map; the others
 * hold a list of maps.
 */
enum class DataKind(
    val property: String,
    val mimeType: String,
    val fields: List<Field>,
    val create: (Map<String, Any?>, Long?, Long?) -> DataEntry,
) {
    // NAME and NICKNAME both answer the "name" property, and their keys do not overlap. That lets
    // Contact merge one of each into a single map and read both back from it. Both wrap rows as
    // plain DataEntry.
    NAME(
        "name", StructuredName.CONTENT_ITEM_TYPE,
        listOf(
            Field("prefix", StructuredName.PREFIX),
            Field("first", StructuredName.GIVEN_NAME),
            Field("middle", StructuredName.MIDDLE_NAME),
            Field("last", StructuredName.FAMILY_NAME),
            Field("suffix", StructuredName.SUFFIX),
            Field("phoneticFirst", StructuredName.PHONETIC_GIVEN_NAME),
            Field("phoneticMiddle", StructuredName.PHONETIC_MIDDLE_NAME),
            Field("phoneticLast", StructuredName.PHONETIC_FAMILY_NAME),
        ),
        ::DataEntry,
    ),
    NICKNAME("name", Nickname.CONTENT_ITEM_TYPE, listOf(Field("nickname", Nickname.NAME)), ::DataEntry),
    PHONE(
        "phone", Phone.CONTENT_ITEM_TYPE,
        listOf(
            Field("number", Phone.NUMBER),
            Field("normalizedNumber", Phone.NORMALIZED_NUMBER),
            Field("isPrimary", Phone.IS_PRIMARY, FieldType.BOOL),
        ) + typed(Phone.TYPE, Phone.LABEL),
        ::PhoneEntry,
    ),
    EMAIL(
        "email", Email.CONTENT_ITEM_TYPE,
        listOf(Field("address", Email.ADDRESS), Field("isPrimary", Email.IS_PRIMARY, FieldType.BOOL)) +
            typed(Email.TYPE, Email.LABEL),
        ::EmailEntry,
    ),
    ADDRESS(
        "address", StructuredPostal.CONTENT_ITEM_TYPE,
        listOf(
            Field("formatted", StructuredPostal.FORMATTED_ADDRESS),
            Field("street", StructuredPostal.STREET),
            Field("pobox", StructuredPostal.POBOX),
            Field("neighborhood", StructuredPostal.NEIGHBORHOOD),
            Field("city", StructuredPostal.CITY),
            Field("region", StructuredPostal.REGION),
            Field("postcode", StructuredPostal.POSTCODE),
            Field("country", StructuredPostal.COUNTRY),
        ) + typed(StructuredPostal.TYPE, StructuredPostal.LABEL),
        ::AddressEntry,
    ),
    ORGANIZATION(
        "organization", Organization.CONTENT_ITEM_TYPE,
        listOf(
            Field("company", Organization.COMPANY),
            Field("title", Organization.TITLE),
            Field("department", Organization.DEPARTMENT),
            Field("jobDescription", Organization.JOB_DESCRIPTION),
            Field("symbol", Organization.SYMBOL),
            Field("phoneticName", Organization.PHONETIC_NAME),
            Field("officeLocation", Organization.OFFICE_LOCATION),
        ),
        ::OrganizationEntry,
    ),
    WEBSITE("website", Website.CONTENT_ITEM_TYPE, listOf(Field("url", Website.URL)) + typed(Website.TYPE, Website.LABEL), ::WebsiteEntry),
    SOCIAL_MEDIA(
        "socialMedia", Im.CONTENT_ITEM_TYPE,
        listOf(Field("userName", Im.DATA)) + typed(Im.PROTOCOL, Im.CUSTOM_PROTOCOL),
        ::SocialMediaEntry,
    ),
    EVENT("event", Event.CONTENT_ITEM_TYPE, listOf(Field("date", Event.START_DATE)) + typed(Event.TYPE, Event.LABEL), ::EventEntry),
    RELATION("relation", Relation.CONTENT_ITEM_TYPE, listOf(Field("name", Relation.NAME)) + typed(Relation.TYPE, Relation.LABEL), ::RelationEntry),
    NOTE("note", Note.CONTENT_ITEM_TYPE, listOf(Field("note", Note.NOTE)), ::NoteEntry);

    /** An entry of the values in [map] that this kind's fields hold. */
    fun fromMap(map: Map<*, *>): DataEntry =
        create(fields.mapNotNull { f -> f.fromMap(map[f.key])?.let { f.key to it } }.toMap(), null, null)

    companion object {
        // Each kind has its own mimetype, so at most one matches. Rows of other mimetypes, such as
        // group membership or photo, and a null mimetype give null.
        fun forMimeType(mimeType: String?): DataKind? = entries.find { it.mimeType == mimeType }
    }
}
