/*
 * Carries one contact between the plug-in and its caller in both directions. toMap always writes
 * id and displayName, and writes every other key only when its property is in properties. fromMap
 * reads every DataKind from its property key and records in properties which known property keys
 * the map held. fromMap sets neither the lookup key nor any raw contacts.
 */
package models

import contacts.ContactLevelFields
import contacts.ContactQuery
import entity.RawContactInfo
import photos.ContactPhoto

/**
 * A contact as the plug-in replies and receives it. [properties] are the property groups it
 * carries: those asked for when it was loaded, or those whose key its map held.
 */
class Contact(
    val id: String?,
    val fields: ContactLevelFields = ContactLevelFields(null, null, null, null, null, null),
    val photo: ContactPhoto? = null,
    val entries: Map<DataKind, List<DataEntry>> = emptyMap(),
    val rawContacts: List<RawContactInfo> = emptyList(),
    val rawContactIds: List<Long> = emptyList(),
    val properties: Set<String> = emptySet(),
) {
    constructor(id: String?, displayName: String?) :
        this(id, ContactLevelFields(displayName, null, null, null, null, null))

    val displayName: String? get() = fields.displayName

    /** The entries of [kind], empty when it has none. */
    fun entriesOf(kind: DataKind): List<DataEntry> = entries[kind].orEmpty()

    /** id, displayName and one key per property it carries. */
    fun toMap(): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>("id" to id, "displayName" to displayName)
        for (kind in DataKind.entries) {
            // Each requested kind becomes a list of its entries' value maps. A contact without
            // entries of that kind still gets the key, so properties {"phone"} on a phone-less
            // contact gives "phone" to an empty list.
            if (kind.property in properties && kind.property != "name") map[kind.property] = entriesOf(kind).map { it.values }
        }
        if ("name" in properties) {
            // The structured name and the nickname rows make one map.
            val name = (entriesOf(DataKind.NAME) + entriesOf(DataKind.NICKNAME)).fold(emptyMap<String, Any?>()) { acc, entry -> acc + entry.values }
            // A later entry's value replaces an earlier one under the same key. A contact with no
            // name or nickname rows gets null rather than an empty map.
            map["name"] = name.ifEmpty { null }
        }
        val levelValues = mapOf(
            "favorite" to fields.isFavorite,
            "ringtone" to fields.customRingtone,
            "sendToVoicemail" to fields.sendToVoicemail,
            "timestamp" to fields.lastUpdatedTimestamp,
            "photoThumbnail" to photo?.thumbnail,
            "identifiers" to mapOf("lookupKey" to fields.lookupKey, "rawContacts" to rawContacts.map { it.toMap() }),
        )
        // A requested property is written even when its value is null, such as photoThumbnail for
        // a contact without a photo.
        levelValues.forEach { (key, value) -> if (key in properties) map[key] = value }
        return map
    }

    companion object {
        /**
         * properties holds the known property keys the map contains, even those whose value is
         * null.
         */
        fun fromMap(map: Map<String, Any?>): Contact {
            val entries = DataKind.entries.associateWith { kind ->
                val value = map[kind.property]
                // "name" is one map read by both NAME and NICKNAME, each keeping only its own
                // keys. A value that is neither the expected map nor a list throws
                // ClassCastException, and list items that are not maps are skipped.
                val maps = if (kind.property == "name") listOfNotNull(value as Map<*, *>?) else (value as List<*>?).orEmpty()
                // Entries whose keys all held missing or mistyped values are dropped, so {"number"
                // to 5} adds no phone.
                maps.filterIsInstance<Map<*, *>>().map { kind.fromMap(it) }.filter { it.values.isNotEmpty() }
            }
            // Either byte array alone gives a photo; with neither, the contact has none.
            val fullPhoto = map["photo"] as ByteArray?
            val thumbnail = map["photoThumbnail"] as ByteArray?
            return Contact(
                id = map["id"]?.toString(),
                fields = ContactLevelFields(
                    displayName = map["displayName"] as String?,
                    isFavorite = map["favorite"] as Boolean?,
                    customRingtone = map["ringtone"] as String?,
                    sendToVoicemail = map["sendToVoicemail"] as Boolean?,
                    lastUpdatedTimestamp = (map["timestamp"] as Number?)?.toLong(),
                    lookupKey = null,
                ),
                photo = if (fullPhoto != null || thumbnail != null) ContactPhoto(fullPhoto, thumbnail) else null,
                entries = entries,
                properties = ContactQuery.allProperties intersect map.keys,
            )
        }
    }
}
