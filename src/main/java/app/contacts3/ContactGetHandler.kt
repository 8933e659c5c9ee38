package app.contacts3

import android.content.Context
import ah.i_2
import ah.j_2.d_2
import app.contacts2.BaseContactsHandler
import app.contacts2.getMap
import accounts.AccountKey
import contacts.ContactLoader
import java.util.concurrent.ExecutorService

class ContactGetHandler(
    context: Context,
    executor: ExecutorService
) : BaseContactsHandler(context, executor) {

    override fun onMethodCall(call: i_2, result: d_2) {
        val id = call.a<String>("id")!!
        val properties = call.a<List<*>>("properties")?.filterIsInstance<String>()?.toSet() ?: emptySet()
        val accountMap = call.getMap("account")
        val account = AccountKey.fromMap(accountMap)
        // Only Long entries are kept. Any other numeric type is dropped.
        val rawContactIds = call.a<List<*>>("rawContactIds")?.filterIsInstance<Long>()
        // lookup defaults to false when absent.
        val lookup = call.a<Boolean>("lookup") ?: false
        val contact = ContactLoader.getContact(context.contentResolver, id, properties, account, rawContactIds, lookup)
        
        if (contact != null) {
            sendSuccess(result, contact.toMap())
        } else {
            // A null result from ContactLoader is reported as not found.
            sendError(result, "Contact with ID $id not found")
        }
    }
}
