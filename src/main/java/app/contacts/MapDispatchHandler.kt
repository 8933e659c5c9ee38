/*
 * Routes a channel call by its method name to one of several handlers, each of which sends its own
 * reply.
 */
package app.contacts

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

internal abstract class MapDispatchHandler : MethodCallHandler {

    /**
     * Keys must match the method strings Dart sends exactly, since lookup is a plain map get.
     */
    abstract val handlers: Map<String, MethodCallHandler>

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[call.method]
        if (handler != null) {
            handler.onMethodCall(call, result)
        } else {
            // Unknown method names reply notImplemented, which Dart sees as
            // MissingPluginException.
            result.notImplemented()
        }
    }
}
