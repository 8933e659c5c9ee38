/*
 * Runs each incoming channel call on the executor rather than the main thread and sends replies
 * back to the main thread. onMethodCall hands the call to the executor, where the subclass's
 * dispatch does the work and can answer through sendSuccess or sendError. Any Throwable that
 * escapes dispatch becomes a flutter_contacts_error reply that names the method.
 */
package app.contacts

import android.content.Context
import android.content.OperationApplicationException
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import java.io.IOException
import java.util.concurrent.ExecutorService

abstract class BaseContactsHandler(
    val context: Context,
    val executor: ExecutorService,
) : MethodCallHandler {

    /**
     * Bound to the main looper when the handler is built, so every post from the executor thread
     * runs on the platform main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    @Throws(OperationApplicationException::class, RemoteException::class, IOException::class)
    abstract fun dispatch(call: MethodCall, result: MethodChannel.Result)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // dispatch runs on the executor thread, not the main thread, so replies must be posted
        // back to the main looper.
        executor.execute {
            try {
                dispatch(call, result)
            } catch (e: Throwable) {
                mainHandler.post {
                    result.error(
                        "flutter_contacts_error",
                        "Failed to handle ${call.method}: ${e.message}",
                        null,
                    )
                }
            }
        }
    }

    fun sendSuccess(result: MethodChannel.Result, value: Any?) {
        // MethodChannel.Result must be answered on the platform main thread.
        mainHandler.post { result.success(value) }
    }

    fun sendError(result: MethodChannel.Result, message: String) {
        mainHandler.post {
            // Uses the same error code as uncaught exceptions in onMethodCall, so Dart sees one
            // code on both paths; details are always null.
            result.error("flutter_contacts_error", message, null)
        }
    }
}
