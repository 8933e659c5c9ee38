package app.contacts3

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import ah.i_2
import ah.j_2.d_2
import app.contacts2.BaseContactsHandler
import java.util.concurrent.ExecutorService

class ContactDeleteHandler(
    context: Context,
    executor: ExecutorService
) : BaseContactsHandler(context, executor) {

    override fun onMethodCall(call: i_2, result: d_2) {
        // A missing "id" throws.
        val id = call.a<String>("id")!!
        val uri = Uri.withAppendedPath(
            ContactsContract.Contacts.CONTENT_URI,
            id
        )
        // Success is sent whatever the number of deleted rows, including zero.
        context.contentResolver.delete(uri, null, null)
        sendSuccess(result, null)
    }
}
