// Stand-in for the Flutter engine's MethodCall: the method name and its arguments, passed as objects.
package io.flutter.plugin.common

/**
 * Unlike Flutter's, argument does not read JSONObject arguments.
 */
class MethodCall(val method: String, val arguments: Any?) {

    /** The argument under [key] when the arguments are a map; null when absent. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
