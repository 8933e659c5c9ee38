/*
 * Robolectric tests of the plug-in's read calls: getContact, getContacts, getProfile and
 * getContactData. Contacts are made through createContact, and extra group or profile rows are
 * inserted directly through the content resolver. The tests cover a full round trip of every
 * property, the filters, sort order and limit of getContacts, and the dedup and ordering of list
 * entries. They also cover lookup by lookup key, photo reading, the empty profile, raw data rows
 * and an unknown method.
 */
package app.contacts

import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.Profile
import android.provider.ContactsContract.RawContacts
import android.content.ContentUris
import android.content.ContentValues
import contacts.ContactQuery
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.FlutterHost

@RunWith(RobolectricTestRunner::class)
class ContactsReadTest {
    private val host = FlutterHost(ContactsPlugin(), "contacts")
    /**
     * identifiers is added to the full property list so the read also returns the lookup key and
     * raw contacts.
     */
    private val everything = ContactQuery.allProperties.toList() + "identifiers"

    /**
     * Returns the new contact's id; the account map, when given, carries the type and name for the
     * new raw contact.
     */
    private fun create(contact: Map<String, Any?>, account: Map<String, String>? = null) =
        host.call("createContact", mapOf("contact" to contact, "account" to account)).value as String

    /**
     * The display names of the returned contacts, in reply order.
     */
    private fun names(reply: FlutterHost.Reply) = (reply.value as List<*>).map { (it as Map<*, *>)["displayName"] }

    @Test
    fun everyPropertyWrittenReadsBack() {
        val id = create(FULL)
        val read = host.call("getContact", mapOf("id" to id, "properties" to everything)).value as Map<*, *>
        assertEquals(id, read["id"])
        for ((key, value) in FULL) {
            // Byte arrays need assertArrayEquals because assertEquals would compare them by
            // reference. Every other value must read back equal to what FULL wrote.
            if (value is ByteArray) assertArrayEquals(key, value, read[key] as ByteArray) else assertEquals(key, value, read[key])
        }
        // The timestamp is not in FULL; it must still be filled in after the write.
        assertNotNull(read["timestamp"])
        val identifiers = read["identifiers"] as Map<*, *>
        assertNotNull(identifiers["lookupKey"])
        // One createContact call gives one raw contact.
        assertEquals(1, (identifiers["rawContacts"] as List<*>).size)
    }

    @Test
    fun getContactsSortsFiltersAndLimits() {
        val cara = create(mapOf("displayName" to "Cara", "phone" to listOf(mapOf("number" to "555-0199"))))
        val abe = create(mapOf("displayName" to "Abe", "email" to listOf(mapOf("address" to "abe@example.com"))))
        create(mapOf("displayName" to "Bo Smith"), mapOf("type" to "work.type", "name" to "bo@work"))
        // Gives Cara a group membership row in group 7 by inserting the data row directly; only
        // the group filter below relies on it.
        host.context.contentResolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, rawContactOf(cara))
            put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
            put(GroupMembership.GROUP_ROW_ID, 7)
        })
        // An empty property list makes each reply hold only id and displayName.
        fun get(args: Map<String, Any?>) = names(host.call("getContacts", mapOf("properties" to listOf<String>()) + args))

        // The replies are sorted by display name, even though the contacts were created as Cara,
        // Abe, Bo Smith.
        assertEquals(listOf("Abe", "Bo Smith", "Cara"), get(emptyMap()))
        // The id filter keeps only the listed contacts and still sorts them.
        assertEquals(listOf("Abe", "Cara"), get(mapOf("filter" to mapOf("id" to listOf(cara, abe)))))
        // The name filter matches part of the name regardless of case: "smi" finds "Bo Smith".
        assertEquals(listOf("Bo Smith"), get(mapOf("filter" to mapOf("name" to "smi"))))
        assertEquals(emptyList<Any>(), get(mapOf("filter" to mapOf("name" to "zz"))))
        // The phone filter matches part of the number: "0199" is the tail of 555-0199.
        assertEquals(listOf("Cara"), get(mapOf("filter" to mapOf("phone" to "0199"))))
        assertEquals(listOf("Abe"), get(mapOf("filter" to mapOf("email" to "abe@"))))
        // The group filter takes the group row id as a string.
        assertEquals(listOf("Cara"), get(mapOf("filter" to mapOf("group" to "7"))))
        // The account filter keeps only contacts with a raw contact in that account.
        assertEquals(listOf("Bo Smith"), get(mapOf("account" to mapOf("type" to "work.type", "name" to "bo@work"))))
        // The limit applies after sorting, so the first two names remain.
        assertEquals(listOf("Abe", "Bo Smith"), get(mapOf("limit" to 2)))
        val phones = host.call("getContacts", mapOf("properties" to listOf("phone"))).value as List<*>
        // Each contact gets a phone list, empty when it has none. Cara's entry holds just the
        // number and an isPrimary of false, which the write never set.
        assertEquals(listOf(emptyList<Any>(), emptyList<Any>(), listOf(mapOf("number" to "555-0199", "isPrimary" to false))), phones.map { (it as Map<*, *>)["phone"] })
    }

    @Test
    fun listsAreDedupedAndSortedPrimaryFirst() {
        val id = create(mapOf(
            "displayName" to "Gil",
            "phone" to listOf(mapOf("number" to "555 0101"), mapOf("number" to "(555) 0101"), mapOf("number" to "555 0102", "isPrimary" to true)),
            "email" to listOf(mapOf("address" to "b@x.org"), mapOf("address" to " B@X.org"), mapOf("address" to "a@x.org")),
            "note" to listOf(mapOf("note" to "b"), mapOf("note" to "a")),
        ))
        val read = host.call("getContact", mapOf("id" to id, "properties" to listOf("phone", "email", "note"))).value as Map<*, *>
        // "555 0101" and "(555) 0101" share their digits, so only the first remains, and the
        // primary 555 0102 comes first.
        assertEquals(listOf("555 0102", "555 0101"), (read["phone"] as List<*>).map { (it as Map<*, *>)["number"] })
        assertEquals(listOf("a@x.org", "b@x.org"), (read["email"] as List<*>).map { (it as Map<*, *>)["address"] })
        // Notes without a primary flag come back in text order, a before b.
        assertEquals(listOf("a", "b"), (read["note"] as List<*>).map { (it as Map<*, *>)["note"] })
    }

    @Test
    fun getContactByLookupKeyAndUnknownId() {
        val id = create(mapOf("displayName" to "Dee"))
        // The lookup key comes from the identifiers property.
        val lookupKey = ((host.call("getContact", mapOf("id" to id, "properties" to listOf("identifiers"))).value as Map<*, *>)["identifiers"] as Map<*, *>)["lookupKey"]
        // With lookup true, the id argument is read as a lookup key, and the reply carries the
        // contact's own id.
        val byKey = host.call("getContact", mapOf("id" to lookupKey, "properties" to listOf<String>(), "lookup" to true))
        assertEquals(id, (byKey.value as Map<*, *>)["id"])
        // An unknown id replies with an error naming the id, not with null.
        assertEquals("Contact with ID 999 not found", host.call("getContact", mapOf("id" to "999", "properties" to listOf<String>())).error)
    }

    @Test
    fun photoAloneIsReadThroughTheThumbnailUri() {
        // Only a thumbnail is written; reading it back goes through the contact's thumbnail uri.
        val id = create(mapOf("displayName" to "Eve", "photoThumbnail" to byteArrayOf(9, 8)))
        val read = host.call("getContact", mapOf("id" to id, "properties" to listOf("photoThumbnail"))).value as Map<*, *>
        assertArrayEquals(byteArrayOf(9, 8), read["photoThumbnail"] as ByteArray)
    }

    @Test
    fun profileIsNullUntilTheDeviceHasOne() {
        // With no profile yet, the reply is null rather than an error.
        assertNull(host.call("getProfile", mapOf("properties" to listOf("name"))).value)
        // An empty profile raw contact plus one structured name row make up the device's profile.
        val raw = ContentUris.parseId(host.context.contentResolver.insert(Profile.CONTENT_RAW_CONTACTS_URI, ContentValues())!!)
        host.context.contentResolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, raw)
            put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
            put(StructuredName.GIVEN_NAME, "Me")
        })
        val profile = host.call("getProfile", mapOf("properties" to listOf("name"))).value as Map<*, *>
        // Only the given name is set, so the name map holds only first; unset name fields are left
        // out.
        assertEquals(mapOf("first" to "Me"), profile["name"])
    }

    @Test
    fun contactDataGroupsRowsByMimetypeInStoredTypes() {
        val id = create(mapOf("displayName" to "Fay", "phone" to listOf(mapOf("number" to "1", "type" to 2)), "photoThumbnail" to byteArrayOf(1, 2)))
        // getContactData returns rows grouped under their mimetype, with values as the provider
        // stores them.
        val data = host.call("getContactData", mapOf("id" to id)).value as Map<*, *>
        val phone = (data[Phone.CONTENT_ITEM_TYPE] as List<*>).single() as Map<*, *>
        assertEquals("1", phone[Phone.NUMBER])
        // The type written as Int 2 reads back as the string "2".
        assertEquals("2", phone[Phone.TYPE])
        // IS_PRIMARY comes back as the Long 0 for a phone written without a primary flag.
        assertEquals(0L, phone[Data.IS_PRIMARY])
        val photo = (data[Photo.CONTENT_ITEM_TYPE] as List<*>).single() as Map<*, *>
        // Photo bytes come back Base64-encoded: 1 and 2 give "AQI=".
        assertEquals("AQI=", photo[Photo.PHOTO])
        // A structured name row is present, though only a display name was written.
        assertTrue(StructuredName.CONTENT_ITEM_TYPE in data)
        // An unknown id gives a null value here, unlike getContact's error.
        assertNull(host.call("getContactData", mapOf("id" to "999")).value)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // Calls the plug-in does not handle reply notImplemented.
        assertTrue(host.call("getGroups").notImplemented)
    }

    /**
     * The first raw contact id of a contact, found through RawContacts.CONTACT_ID.
     */
    private fun rawContactOf(contactId: String): Long =
        host.context.contentResolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID), "${RawContacts.CONTACT_ID} = ?", arrayOf(contactId), null)!!
            .use { it.moveToFirst(); it.getLong(0) }

    companion object {
        /**
         * Holds one value for every property, each in the type a read returns, so the round-trip
         * test can compare them with equals.
         */
        val FULL = mapOf(
            "displayName" to "Ann Lee",
            "name" to mapOf("first" to "Ann", "last" to "Lee", "nickname" to "Annie"),
            "phone" to listOf(mapOf("number" to "555-0100", "type" to Phone.TYPE_MOBILE, "isPrimary" to true)),
            "email" to listOf(mapOf("address" to "ann@example.com", "type" to 1, "isPrimary" to false)),
            "address" to listOf(mapOf("formatted" to "1 Main St", "city" to "Springfield", "type" to 1)),
            "organization" to listOf(mapOf("company" to "Acme", "title" to "Chief")),
            "website" to listOf(mapOf("url" to "https://ann.example", "type" to 1)),
            "socialMedia" to listOf(mapOf("userName" to "ann", "type" to -1, "label" to "Chat")),
            "event" to listOf(mapOf("date" to "1990-01-02", "type" to 3)),
            "relation" to listOf(mapOf("name" to "Bob", "type" to 14)),
            "note" to listOf(mapOf("note" to "hello")),
            "favorite" to true,
            "ringtone" to "content://ring/1",
            "sendToVoicemail" to true,
            "photoThumbnail" to byteArrayOf(1, 2, 3),
        )
    }
}
