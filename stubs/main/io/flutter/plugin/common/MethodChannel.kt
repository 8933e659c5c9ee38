// Stand-in for the Flutter engine's MethodChannel: registers a handler for a channel name on the messenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        // Exceptions from the handler propagate here; Flutter's channel answers them with an error
        // reply.
        messenger.setMethodCallHandler(name, handler)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }
}
