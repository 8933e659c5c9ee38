/*
 * Loads one contact through ContactLoader.getContact and replies with its map form, or with an
 * error naming the id when nothing is found. Property names become a set, and the optional
 * account, raw ids and lookup flag are passed through as given.
 */
package app.contacts

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import accounts.AccountKey
import contacts.ContactLoader
import java.util.concurrent.ExecutorService

class ContactGetHandler(
    context: Context,
    executor: ExecutorService
) : BaseContactsHandler(context, executor) {

    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        val id = call.argument<String>("id")!!
        // A missing list gives an empty set, and non-string entries are discarded rather than
        // rejected.
        val properties = call.argument<List<*>>("properties")?.filterIsInstance<String>()?.toSet() ?: emptySet()
        val accountMap = call.getMap("account")
        val account = AccountKey.fromMap(accountMap)
        val rawContactIds = call.argument<List<*>>("rawContactIds")?.filterIsInstance<Long>()
        // When "lookup" is absent, it defaults to false.
        val lookup = call.argument<Boolean>("lookup") ?: false
        val contact = ContactLoader.getContact(context.contentResolver, id, properties, account, rawContactIds, lookup)
        
        if (contact != null) {
            sendSuccess(result, contact.toMap())
        } else {
            sendError(result, "Contact with ID $id not found")
        }
    }
}
