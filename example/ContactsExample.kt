// The example: plays the Flutter engine's part under Robolectric. It loads the plug-in through the
// stand-in binding, sends a few method calls as the Dart side would and prints each reply.
// Run it with `mvn -Pexample test`; it asserts nothing.
import app.contacts.ContactsPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.FlutterHost

/**
 * Robolectric supplies the Android classes on the JVM, so the plug-in runs without a device or
 * emulator.
 */
@RunWith(RobolectricTestRunner::class)
class ContactsExample {
    @Test
    fun run() {
        val host = FlutterHost(ContactsPlugin(), "contacts")
        // Two creates come before the read, in list order, so the read can include both new
        // contacts. Turing's map has no "favorite" key and Lovelace's has no email.
        val calls = listOf(
            "createContact" to mapOf(
                "contact" to mapOf(
                    "displayName" to "Ada Lovelace",
                    "name" to mapOf("first" to "Ada", "last" to "Lovelace"),
                    "phone" to listOf(mapOf("number" to "+44 20 7946 0000", "type" to 2)),
                    "favorite" to true,
                ),
            ),
            "createContact" to mapOf(
                "contact" to mapOf(
                    "displayName" to "Alan Turing",
                    "email" to listOf(mapOf("address" to "alan@example.org", "type" to 1)),
                ),
            ),
            "getContacts" to mapOf("properties" to listOf("name", "phone", "email", "favorite")),
        )
        // Each call is sent in order, and its reply is printed on an indented line under it, as
        // the host returns it.
        for ((method, arguments) in calls) {
            println("$method $arguments\n  -> ${host.call(method, arguments)}")
        }
    }
}
