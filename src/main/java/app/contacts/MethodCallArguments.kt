/*
 * Typed accessors for Flutter method-call arguments.
 */
package app.contacts

import io.flutter.plugin.common.MethodCall

fun MethodCall.getString(key: String): String? = argument(key)

fun MethodCall.getInteger(key: String): Int? = argument(key)

fun MethodCall.getBoolean(key: String, default: Boolean): Boolean {
    val map = arguments as? Map<*, *>
    // A nonzero Int or Long reads as true; a missing key, non-map arguments or any other type
    // yields default.
    return when (val value = map?.get(key)) {
        is Boolean -> value
        is Int -> value != 0
        is Long -> value != 0L
        else -> default
    }
}

fun MethodCall.getMap(key: String): Map<*, *>? = argument(key)
