package app.contacts3

import android.content.Context
import ah.i_2
import ah.j_2.d_2
import app.contacts2.BaseContactsHandler
import app.contacts2.getInteger
import app.contacts2.getMap
import accounts.AccountKey
import contacts.ContactLoader
import java.util.concurrent.ExecutorService

class ContactsQueryHandler(
    context: Context,
    executor: ExecutorService
) : BaseContactsHandler(context, executor) {

    override fun onMethodCall(call: i_2, result: d_2) {
        // A missing or non-String list yields an empty set.
        val properties = call.a<List<*>>("properties")?.filterIsInstance<String>()?.toSet() ?: emptySet()
        val filterMap = call.getMap("filter")
        val accountMap = call.getMap("account")
        // account and limit may be null and are passed on as-is.
        val account = AccountKey.fromMap(accountMap)
        val limit = call.getInteger("limit")
        val contacts = ContactLoader.getContacts(context.contentResolver, properties, filterMap, account, limit)
        sendSuccess(result, contacts.map { it.toMap() })
    }
}
