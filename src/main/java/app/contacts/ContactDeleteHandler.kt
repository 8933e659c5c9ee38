/*
 * Deletes one aggregate contact by appending the id to Contacts.CONTENT_URI. It replies success
 * with null without checking the delete count, so an unknown id also succeeds.
 */
package app.contacts

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class ContactDeleteHandler(
    context: Context,
    executor: ExecutorService
) : BaseContactsHandler(context, executor) {

    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        // A missing "id" throws here before any reply.
        val id = call.argument<String>("id")!!
        val uri = Uri.withAppendedPath(
            ContactsContract.Contacts.CONTENT_URI,
            id
        )
        context.contentResolver.delete(uri, null, null)
        sendSuccess(result, null)
    }
}
