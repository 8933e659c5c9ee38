/*
 * Answers a call that names one contact by its "id" argument with that contact's data rows, read
 * through ContactLoader on the handler's content resolver.
 */
package app.contacts

import android.content.Context
import contacts.ContactLoader
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class ContactDataHandler(
    context: Context,
    executor: ExecutorService
) : BaseContactsHandler(context, executor) {

    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        // The !! throws NullPointerException when the call carries no "id" argument.
        val id = call.argument<String>("id")!!
        // The contact's data rows grouped by mimetype, or null when it has none.
        sendSuccess(result, ContactLoader.getContactData(context.contentResolver, id))
    }
}
