/*
 * Queries many contacts via ContactLoader.getContacts and replies with a list of their maps,
 * possibly empty. Properties become a set, while the filter map, account and limit are passed
 * through unchanged, any of them possibly null.
 */
package app.contacts

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import accounts.AccountKey
import contacts.ContactLoader
import java.util.concurrent.ExecutorService

class ContactsQueryHandler(
    context: Context,
    executor: ExecutorService
) : BaseContactsHandler(context, executor) {

    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        val properties = call.argument<List<*>>("properties")?.filterIsInstance<String>()?.toSet() ?: emptySet()
        val filterMap = call.getMap("filter")
        val accountMap = call.getMap("account")
        val account = AccountKey.fromMap(accountMap)
        // getInteger returns null when "limit" is absent, and that null reaches the loader
        // unchanged.
        val limit = call.getInteger("limit")
        val contacts = ContactLoader.getContacts(context.contentResolver, properties, filterMap, account, limit)
        sendSuccess(result, contacts.map { it.toMap() })
    }
}
