/*
 * Answers a profile call with the profile contact that ContactLoader reads, as a map holding only
 * the requested properties.
 */
package app.contacts

import android.content.Context
import contacts.ContactLoader
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class ContactProfileHandler(
    context: Context,
    executor: ExecutorService
) : BaseContactsHandler(context, executor) {

    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        // Non-string items are dropped, duplicates merge and a missing list gives an empty set, so
        // ["name", 3, "name"] gives {"name"}.
        val properties = call.argument<List<*>>("properties")?.filterIsInstance<String>()?.toSet() ?: emptySet()
        // Null when the device has no profile.
        sendSuccess(result, ContactLoader.getProfile(context.contentResolver, properties)?.toMap())
    }
}
