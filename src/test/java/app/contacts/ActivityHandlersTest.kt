/*
 * Robolectric tests of openInsert and showPicker, the two calls that start an activity for a
 * result and reply only when it returns. startAndAnswer sends the call and idles the main looper
 * until the shadow activity records the started intent. It then returns the result through the
 * activity binding and waits for the reply. Finally it sends a second result to check that the
 * reply stays as it was. The tests check the intent, the reply value, the permission error and the
 * reply when no activity is attached.
 */
package app.contacts

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.provider.ContactsContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.FlutterHost

@RunWith(RobolectricTestRunner::class)
class ActivityHandlersTest {
    private val host = FlutterHost(ContactsPlugin(), "contacts")
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Sends [method], then answers the activity it starts, once with [resultCode] and [data], then again. */
    private fun startAndAnswer(method: String, arguments: Any?, resultCode: Int, data: Intent?): Pair<Intent, FlutterHost.Reply> {
        // Needs attachActivity first; without it the binding is null and this line throws.
        val binding = host.activityBinding!!
        val reply = host.send(method, arguments)
        var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // Idles the main looper until the plug-in's started intent appears; the loop never ends if
        // no activity is started.
        while (started == null) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            started = shadowOf(activity).nextStartedActivityForResult
        }
        // The plug-in must claim the result for its own request code.
        assertTrue(binding.onActivityResult(started.requestCode, resultCode, data))
        host.await(reply)
        // A second result for the same request changes nothing.
        val first = reply.value
        // Id 43 differs from every id the tests expect, so any reaction to this second result
        // would change the reply.
        binding.onActivityResult(started.requestCode, Activity.RESULT_OK, Intent().setData(contactUri("43")))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(first, reply.value)
        return started.intent to reply
    }

    private fun contactUri(id: String) = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id.toLong())

    @Test
    fun openInsertCarriesTheRowsAndRepliesTheNewId() {
        host.attachActivity(activity)
        val (intent, reply) = startAndAnswer("openInsert", mapOf("contact" to mapOf("displayName" to "Ann", "phone" to listOf(mapOf("number" to "1")))),
            Activity.RESULT_OK, Intent().setData(contactUri("42")))
        assertEquals(Intent.ACTION_INSERT, intent.action)
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, intent.type)
        // A display name and one phone give two data rows in the insert extra.
        assertEquals(2, intent.getParcelableArrayListExtra<android.content.ContentValues>(ContactsContract.Intents.Insert.DATA)!!.size)
        // The reply is the id at the end of the returned contact uri.
        assertEquals("42", reply.value)

        val (blank, cancelled) = startAndAnswer("openInsert", mapOf("contact" to mapOf<String, Any>()), Activity.RESULT_CANCELED, null)
        // An empty contact sends no data extra at all.
        assertFalse(blank.hasExtra(ContactsContract.Intents.Insert.DATA))
        // A cancelled insert is answered with null, not with an error.
        assertTrue(cancelled.answered && cancelled.value == null)
    }

    @Test
    fun showPickerRepliesThePickedContact() {
        host.attachActivity(activity)
        val id = host.call("createContact", mapOf("contact" to mapOf("displayName" to "Bo", "note" to listOf(mapOf("note" to "x"))))).value as String
        val (intent, plain) = startAndAnswer("showPicker", null, Activity.RESULT_OK, Intent().setData(contactUri(id)))
        assertEquals(Intent.ACTION_PICK, intent.action)
        // Without properties the picker replies only the id and display name, and needs no
        // READ_CONTACTS.
        assertEquals(mapOf("id" to id, "displayName" to "Bo"), plain.value)

        val withProperties = mapOf("properties" to listOf("note"))
        // Asking for properties needs READ_CONTACTS, so before it is granted the reply is an error
        // naming that permission.
        assertTrue(startAndAnswer("showPicker", withProperties, Activity.RESULT_OK, Intent().setData(contactUri(id))).second.error!!.contains("READ_CONTACTS"))
        shadowOf(host.context).grantPermissions(Manifest.permission.READ_CONTACTS)
        val loaded = startAndAnswer("showPicker", withProperties, Activity.RESULT_OK, Intent().setData(contactUri(id))).second.value as Map<*, *>
        // Once the permission is granted, the note written at creation comes back in the picked
        // contact.
        assertEquals(listOf(mapOf("note" to "x")), loaded["note"])
        // A cancelled pick replies null.
        assertNull(startAndAnswer("showPicker", null, Activity.RESULT_CANCELED, null).second.value)
    }

    @Test
    fun bothNeedAnAttachedActivity() {
        for (method in listOf("openInsert", "showPicker")) {
            // Before any activity is attached, both calls fail at once with this error.
            assertEquals("No activity available", host.call(method).error)
        }
        host.attachActivity(activity)
        // Detaching the activity returns the plug-in to that state.
        host.detachActivity()
        for (method in listOf("openInsert", "showPicker")) {
            assertEquals("No activity available", host.call(method).error)
        }
    }
}
