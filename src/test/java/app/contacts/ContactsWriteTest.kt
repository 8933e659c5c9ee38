/*
 * Runs the contacts plug-in's create, update and delete methods through a channel host under
 * Robolectric, and checks each effect by reading contacts back with getContact or by counting
 * provider rows. The helpers wrap the channel replies: create yields the new id, get yields the
 * contact map, and count gives the row count behind a URI. Several tests start from
 * ContactsReadTest.FULL so they can tell which fields an update leaves alone.
 */
package app.contacts

import android.accounts.Account
import android.provider.ContactsContract
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.FlutterHost

@RunWith(RobolectricTestRunner::class)
class ContactsWriteTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh host and plug-in.
     */
    private val host = FlutterHost(ContactsPlugin(), "contacts")
    private val resolver = host.context.contentResolver

    /**
     * The reply value must be the id string; a call that fails with no value ends the test with a
     * cast exception here, not an assertion message.
     */
    private fun create(contact: Map<String, Any?>) = host.call("createContact", mapOf("contact" to contact)).value as String

    /**
     * The reply carries displayName even when it is not asked for, and the checks below rely on
     * that.
     */
    private fun get(id: String, vararg properties: String) =
        host.call("getContact", mapOf("id" to id, "properties" to properties.toList())).value as Map<*, *>?

    private fun count(uri: android.net.Uri) = resolver.query(uri, null, null, null, null)!!.use { it.count }

    @Test
    fun createGoesToTheGivenOrElseTheDefaultAccount() {
        // The default is set through the provider, so the contact created below without an account
        // has to pick it up.
        ContactsContract.Settings.setDefaultAccount(resolver, Account("me@home", "home.type"))
        val work = host.call("createContact", mapOf("contact" to mapOf("displayName" to "A"), "account" to mapOf("type" to "work.type", "name" to "me@work"))).value as String
        val home = create(mapOf("displayName" to "B"))
        // single() also fails the test unless the contact has exactly one raw contact.
        fun accountOf(id: String) = (((get(id, "identifiers")!!["identifiers"] as Map<*, *>)["rawContacts"] as List<*>).single() as Map<*, *>)["account"]
        assertEquals(mapOf("type" to "work.type", "name" to "me@work"), accountOf(work))
        assertEquals(mapOf("type" to "home.type", "name" to "me@home"), accountOf(home))
    }

    @Test
    fun createContactsRepliesIdsInInputOrderAcrossBatches() {
        // 60 contacts of five operations each need two batches of at most 200.
        val maps = (0 until 60).map { i ->
            mapOf("displayName" to "P%02d".format(i), "phone" to listOf(mapOf("number" to "$i")), "note" to listOf(mapOf("note" to "n$i")),
                "email" to listOf(mapOf("address" to "p$i@example.com")), "photoThumbnail" to byteArrayOf(i.toByte()))
        }
        // One call creates all sixty contacts, and the ids must come back in the order of maps.
        val ids = host.call("createContacts", mapOf("contacts" to maps)).value as List<*>
        // Sixty distinct ids show that no contact was dropped or merged across the two batches.
        assertEquals(60, ids.toSet().size)
        ids.forEachIndexed { i, id ->
            val read = get(id as String, "phone", "photoThumbnail")!!
            // Matching the name to the index, for example index 7 to "P07", is what proves the
            // input order.
            assertEquals("P%02d".format(i), read["displayName"])
            // isPrimary false comes back on read even though the input never set it.
            assertEquals(listOf(mapOf("number" to "$i", "isPrimary" to false)), read["phone"])
            // Each thumbnail is one byte equal to the index, so contact 7 reads back [7]; a photo
            // attached to a neighbour across the batch split would show here.
            assertArrayEquals(byteArrayOf(i.toByte()), read["photoThumbnail"] as ByteArray)
        }
    }

    @Test
    fun updateReplacesGivenGroupsAndLeavesTheOthers() {
        val id = create(ContactsReadTest.FULL)
        // The map names the name, phone, email, favorite and thumbnail groups, but neither note
        // nor ringtone.
        val reply = host.call("updateContact", mapOf("contact" to mapOf(
            "id" to id, "displayName" to "Ann Ray", "name" to mapOf("first" to "Ann", "last" to "Ray"),
            "phone" to listOf(mapOf("number" to "555-0200")), "email" to listOf<Any>(), "favorite" to false,
            "photoThumbnail" to byteArrayOf(7),
        )))
        assertNull(reply.error)
        val read = get(id, "name", "phone", "email", "note", "favorite", "ringtone", "photoThumbnail")!!
        assertEquals("Ann Ray", read["displayName"])
        assertEquals(mapOf("first" to "Ann", "last" to "Ray"), read["name"])
        assertEquals(listOf(mapOf("number" to "555-0200", "isPrimary" to false)), read["phone"])
        // An empty list clears the emails, unlike a group left out of the map.
        assertEquals(emptyList<Any>(), read["email"])
        assertEquals(ContactsReadTest.FULL["note"], read["note"])
        assertEquals(false, read["favorite"])
        assertEquals("content://ring/1", read["ringtone"])
        assertArrayEquals(byteArrayOf(7), read["photoThumbnail"] as ByteArray)

        // Given both sizes, the full photo is the one stored.
        host.call("updateContact", mapOf("contact" to mapOf("id" to id, "photo" to byteArrayOf(8), "photoThumbnail" to byteArrayOf(7))))
        assertArrayEquals(byteArrayOf(8), get(id, "photoThumbnail")!!["photoThumbnail"] as ByteArray)
        // A null thumbnail with no full photo removes the stored photo.
        host.call("updateContact", mapOf("contact" to mapOf("id" to id, "photoThumbnail" to null)))
        assertNull(get(id, "photoThumbnail")!!["photoThumbnail"])
    }

    @Test
    fun updateNeedsAnIdAndRawContacts() {
        // Both messages are compared word for word, so rewording the plug-in's errors breaks this
        // test.
        assertEquals("Contact ID is required for update", host.call("updateContact", mapOf("contact" to mapOf("note" to listOf<Any>()))).error)
        assertEquals("No raw contacts found for contact: 999", host.call("updateContact", mapOf("contact" to mapOf("id" to "999"))).error)
    }

    @Test
    fun updateContactsWritesEachOrNothing() {
        val a = create(mapOf("displayName" to "A", "note" to listOf(mapOf("note" to "a")), "phone" to listOf(mapOf("number" to "1"))))
        val b = create(mapOf("displayName" to "B", "phone" to listOf(mapOf("number" to "1"))))
        // One valid update and two unknown ids: the error names every unknown id, and a's note
        // stays, so the batch writes nothing when any id fails.
        val failed = host.call("updateContacts", mapOf("contacts" to listOf(
            mapOf("id" to a, "note" to listOf(mapOf("note" to "changed"))), mapOf("id" to "998"), mapOf("id" to "999"))))
        assertEquals("No raw contacts found for contact(s): 998, 999", failed.error)
        assertEquals(listOf(mapOf("note" to "a")), get(a, "note")!!["note"])

        host.call("updateContacts", mapOf("contacts" to listOf(
            mapOf("id" to a, "note" to listOf(mapOf("note" to "changed")), "photo" to byteArrayOf(8), "photoThumbnail" to byteArrayOf(7)),
            mapOf("id" to b, "phone" to listOf(mapOf("number" to "2"))))))
        assertEquals(listOf(mapOf("note" to "changed")), get(a, "note")!!["note"])
        assertEquals(listOf(mapOf("number" to "2", "isPrimary" to false)), get(b, "phone")!!["phone"])
        // Given both sizes, a stores the full photo, as the single update did.
        assertArrayEquals(byteArrayOf(8), get(a, "photoThumbnail")!!["photoThumbnail"] as ByteArray)
        // a's map left the phones out, so they stay.
        assertEquals(listOf(mapOf("number" to "1", "isPrimary" to false)), get(a, "phone")!!["phone"])
    }

    @Test
    fun deleteRemovesContactsRawContactsAndData() {
        val a = create(ContactsReadTest.FULL)
        val b = create(mapOf("displayName" to "B"))
        val c = create(mapOf("displayName" to "C"))
        // Delete replies null, and deleting the same id again is not an error either.
        assertEquals(null, host.call("deleteContact", mapOf("id" to a)).value)
        assertEquals(null, host.call("deleteContact", mapOf("id" to a)).error)
        assertNull(host.call("deleteContacts", mapOf("ids" to listOf<String>())).error)
        host.call("deleteContacts", mapOf("ids" to listOf(b, c)))
        // Zero rows in both tables show that deleting removes the raw contacts and their data
        // rather than flagging them.
        assertEquals(listOf(0, 0), listOf(count(RawContacts.CONTENT_URI), count(Data.CONTENT_URI)))
        // No contact remains once its raw contacts are gone.
        assertEquals(emptyList<Any>(), host.call("getContacts", mapOf("properties" to listOf<String>())).value)
    }
}
